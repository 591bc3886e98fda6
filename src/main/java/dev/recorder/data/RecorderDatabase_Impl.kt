/*
 * Defines the SQLite schema for the recordings, transcripts and devices tables and connects it to
 * Room's open, validation and change-tracking steps. When the database opens, Room uses the
 * delegate from createOpenDelegate. createAllTables builds the tables and stores the identity
 * hash, onOpen starts invalidation tracking, and onValidateSchema compares each live table against
 * the expected layout, stopping at the first mismatch. The same three table names appear in the
 * create, drop, validate, tracker and clear code, so adding or renaming a table means changing
 * every one of those places. The recording DAO is created once per database instance and shared by
 * every caller of recordings().
 */
package dev.recorder.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:trailing-comma-on-declaration-site", "ktlint:standard:trailing-comma-on-call-site")
public class RecorderDatabase_Impl : RecorderDatabase() {
    /**
     * Built on first access and then reused. Kotlin's default lazy mode is synchronized, so
     * callers racing on the first access still get a single instance.
     */
    private val _recordingDao: Lazy<RecordingDao> = lazy {
        RecordingDao_Impl(this)
    }

    override fun createOpenDelegate(): RoomOpenDelegate {
        // The first argument is the schema version. The first hash string is the same value that
        // createAllTables writes into room_master_table, so the two must change together.
        val _openDelegate =
            object : RoomOpenDelegate(1, "7ababc778b5d046a4411ced89735d849", "9bcfb6999cfe42e943d150be164cb39d") {
                public override fun createAllTables(connection: SQLiteConnection) {
                    // id is the only primary key column, and serverId and error are the only
                    // nullable columns. onValidateSchema expects exactly this shape.
                    connection
                        .execSQL(
                            "CREATE TABLE IF NOT EXISTS `recordings` (`id` TEXT NOT NULL, `account` TEXT NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `sizeBytes` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `localPath` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `serverId` TEXT, `transferState` TEXT NOT NULL, `processingState` TEXT NOT NULL, `error` TEXT, PRIMARY KEY(`id`))",
                        )
                    // This unique index rejects a second recording with the same (account, sha256)
                    // pair. The same hash under a different account is still allowed.
                    connection.execSQL(
                        "CREATE UNIQUE INDEX IF NOT EXISTS `index_recordings_account_sha256` ON `recordings` (`account`, `sha256`)",
                    )
                    // Keyed by recordingId with no foreign key, so deleting a recording leaves its
                    // transcript row in place.
                    connection
                        .execSQL(
                            "CREATE TABLE IF NOT EXISTS `transcripts` (`recordingId` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`recordingId`))",
                        )
                    // devices has no indexes or foreign keys, and only model and firmware may be
                    // null.
                    connection
                        .execSQL(
                            "CREATE TABLE IF NOT EXISTS `devices` (`id` TEXT NOT NULL, `account` TEXT NOT NULL, `providerId` TEXT NOT NULL, `name` TEXT NOT NULL, `model` TEXT, `firmware` TEXT, PRIMARY KEY(`id`))",
                        )
                    connection
                        .execSQL(
                            "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)",
                        )
                    // INSERT OR REPLACE on a fixed id keeps a single row, so running this again
                    // overwrites the stored hash instead of adding another row.
                    connection
                        .execSQL(
                            "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7ababc778b5d046a4411ced89735d849')",
                        )
                }

                // Drops only the three entity tables and leaves room_master_table alone. No table
                // references another, so the drop order does not matter.
                public override fun dropAllTables(connection: SQLiteConnection) {
                    connection.execSQL("DROP TABLE IF EXISTS `recordings`")
                    connection.execSQL("DROP TABLE IF EXISTS `transcripts`")
                    connection.execSQL("DROP TABLE IF EXISTS `devices`")
                }

                // Nothing is seeded when the database is first created.
                public override fun onCreate(connection: SQLiteConnection) {
                }

                // Must run on every open so the invalidation tracker is set up on this connection
                // before queries are observed.
                public override fun onOpen(connection: SQLiteConnection) {
                    internalInitInvalidationTracker(connection)
                }

                // Runs before any migration step, even though none of the tables declared here use
                // full-text search.
                public override fun onPreMigrate(connection: SQLiteConnection) {
                    dropFtsSyncTriggers(connection)
                }

                public override fun onPostMigrate(connection: SQLiteConnection) {
                }

                // Each table's expected TableInfo is compared with what read() finds on disk. The
                // checks run in the order recordings, transcripts, devices, and the first mismatch
                // returns false with an Expected/Found message naming the table and its entity
                // class.
                public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                    val _columnsRecordings: MutableMap<String, TableInfo.Column> = mutableMapOf()
                    // Column arguments are name, declared type, notNull, primary key position and
                    // default value. For id this gives TEXT, notNull true and position 1, because
                    // it is the sole key column; every other column uses position 0.
                    _columnsRecordings.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRecordings.put("account", TableInfo.Column("account", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRecordings.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRecordings.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRecordings.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRecordings.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRecordings.put("localPath", TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRecordings.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // notNull false here must match the missing NOT NULL in the CREATE statement.
                    // Changing nullability on only one side makes validation fail on open.
                    _columnsRecordings.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRecordings.put("transferState", TableInfo.Column("transferState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRecordings.put(
                        "processingState",
                        TableInfo.Column("processingState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                    )
                    _columnsRecordings.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // An empty set must match the absence of any FOREIGN KEY clause in the CREATE
                    // statement.
                    val _foreignKeysRecordings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                    val _indicesRecordings: MutableSet<TableInfo.Index> = mutableSetOf()
                    // The expected index is unique, with columns account then sha256, both
                    // ascending. Its name and column order must match the CREATE UNIQUE INDEX
                    // statement exactly.
                    _indicesRecordings.add(
                        TableInfo.Index(
                            "index_recordings_account_sha256",
                            true,
                            listOf("account", "sha256"),
                            listOf("ASC", "ASC"),
                        ),
                    )
                    val _infoRecordings: TableInfo =
                        TableInfo("recordings", _columnsRecordings, _foreignKeysRecordings, _indicesRecordings)
                    val _existingRecordings: TableInfo = read(connection, "recordings")
                    if (!_infoRecordings.equals(_existingRecordings)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            "recordings(dev.recorder.data.RecordingEntity).\n" +
                                " Expected:\n" + _infoRecordings + "\n" +
                                " Found:\n" + _existingRecordings,
                        )
                    }
                    val _columnsTranscripts: MutableMap<String, TableInfo.Column> = mutableMapOf()
                    _columnsTranscripts.put(
                        "recordingId",
                        TableInfo.Column("recordingId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY),
                    )
                    _columnsTranscripts.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysTranscripts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                    // transcripts is expected to have no indexes at all, so adding one in SQL
                    // without adding it here fails validation.
                    val _indicesTranscripts: MutableSet<TableInfo.Index> = mutableSetOf()
                    val _infoTranscripts: TableInfo =
                        TableInfo("transcripts", _columnsTranscripts, _foreignKeysTranscripts, _indicesTranscripts)
                    val _existingTranscripts: TableInfo = read(connection, "transcripts")
                    if (!_infoTranscripts.equals(_existingTranscripts)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            "transcripts(dev.recorder.data.TranscriptEntity).\n" +
                                " Expected:\n" + _infoTranscripts + "\n" +
                                " Found:\n" + _existingTranscripts,
                        )
                    }
                    val _columnsDevices: MutableMap<String, TableInfo.Column> = mutableMapOf()
                    _columnsDevices.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDevices.put("account", TableInfo.Column("account", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDevices.put("providerId", TableInfo.Column("providerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDevices.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDevices.put("model", TableInfo.Column("model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsDevices.put("firmware", TableInfo.Column("firmware", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysDevices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                    val _indicesDevices: MutableSet<TableInfo.Index> = mutableSetOf()
                    // The devices comparison covers all six columns and empty foreign key and
                    // index sets.
                    val _infoDevices: TableInfo = TableInfo("devices", _columnsDevices, _foreignKeysDevices, _indicesDevices)
                    val _existingDevices: TableInfo = read(connection, "devices")
                    if (!_infoDevices.equals(_existingDevices)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            "devices(dev.recorder.data.RecorderDeviceEntity).\n" +
                                " Expected:\n" + _infoDevices + "\n" +
                                " Found:\n" + _existingDevices,
                        )
                    }
                    // Reached only when all three tables match their expected layouts.
                    return RoomOpenDelegate.ValidationResult(true, null)
                }
            }
        return _openDelegate
    }

    /**
     * Uses no shadow tables or views, so observers are notified only on writes to the three base
     * tables named in the call.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "recordings", "transcripts", "devices")
    }

    public override fun clearAllTables() {
        // Empties only the tables listed here, so a table missing from this list keeps its rows.
        super.performClear(false, "recordings", "transcripts", "devices")
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        // Asks RecordingDao_Impl which converter classes it needs, so Room can check that they
        // were supplied when the database was built.
        _typeConvertersMap.put(RecordingDao::class, RecordingDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * Returns an empty set, because no auto-migration specs are declared for this schema.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    public override fun createAutoMigrations(
        autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
    ): List<Migration> {
        // Returns an empty list, so any version change must come from migrations added elsewhere
        // or from a destructive fallback.
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Every call on this database instance returns the same DAO object from the lazy field.
     */
    public override fun recordings(): RecordingDao = _recordingDao.value
}
