// Runs inside Maven (gmavenplus, phase initialize) with `project` bound.
// 1. every resolved dependency of type aar: unzip it once to target/aar/<g>-<a>-<v>/ and put its
//    classes.jar on the compile/test classpath (swap the artifact's file + handler in place);
// 2. aapt (Debian, API 29 framework-res) links src/main/res + all AAR res into target/resources.ap_,
//    and writes R.java for every AAR package (not for the app: its R.java is hand-written);
// 3. writes com/android/tools/test_config.properties for Robolectric.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
handler.extension = 'jar'
handler.language = 'java'

def resDirs = []
def packages = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
  if (!dir.exists()) {
    def zip = new ZipFile(a.file)
    zip.entries().each { e ->
      def out = new File(dir, e.name)
      if (e.directory) { out.mkdirs(); return }
      out.parentFile.mkdirs()
      def text = null
      if (e.name.startsWith('res/') && e.name.endsWith('.xml')) {
        // framework-res is API 29: drop references to newer android: attributes (lStar = API 31)
        text = zip.getInputStream(e).getText('UTF-8').readLines().findAll { !it.contains('android:lStar') }.join('\n')
        text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')   // aapt2-only syntax
        out.setText(text, 'UTF-8')
      } else {
        out.withOutputStream { os -> os << zip.getInputStream(e) }
      }
    }
    zip.close()
    if (!new File(dir, 'classes.jar').exists()) { // an AAR without code: empty jar
      new java.util.zip.ZipOutputStream(new FileOutputStream(new File(dir, 'classes.jar'))).close()
    }
  }
  a.file = new File(dir, 'classes.jar')
  a.artifactHandler = handler
  def res = new File(dir, 'res')
  if (res.isDirectory() && res.list().length > 0) resDirs << res
  def m = new File(dir, 'AndroidManifest.xml')
  if (m.exists()) packages << new groovy.xml.XmlSlurper().parse(m).@package.text()
}

def gen = new File(target, 'generated-sources/aar-r')
gen.deleteDir(); gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
// aapt only knows API 29 attributes: give it a copy without the newer ones (Robolectric reads the original)
def aaptManifest = new File(target, 'aapt/AndroidManifest.xml')
aaptManifest.parentFile.mkdirs()
aaptManifest.text = manifest.text.replaceAll(/\s+android:(dataExtractionRules|foregroundServiceType|usesPermissionFlags)="[^"]*"/, '')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', aaptManifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-J', gen.path, '-F', apk.path]
packages.remove('dev.recorder.app')
if (packages) cmd += ['--extra-packages', packages.join(':')]
def p = cmd.execute()
def err = new StringBuffer(); p.consumeProcessErrorStream(err); p.inputStream.text
if (p.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)
new File(gen, 'dev/recorder/app/R.java').delete()   // the app's R.java is hand-written in src/main/java
project.addCompileSourceRoot(gen.path)

def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props.android_merged_manifest = manifest.absolutePath
props.android_resource_apk = apk.absolutePath
props.android_merged_assets = new File(base, 'src/main/assets').absolutePath
props.android_custom_package = 'dev.recorder.app'
cfg.withWriter { props.store(it, null) }
log.info("android-build: ${project.artifacts.count { it.type == 'aar' }} AARs, ${packages.size()} R packages, ${apk}")
