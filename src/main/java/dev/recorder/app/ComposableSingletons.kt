package dev.recorder.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$MainActivityKt` {
  internal val `lambda$_9588138`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-9588138, false, body15)
  internal val `lambda$_1943811557`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1943811557, false, body6)
  internal val `lambda$_1793054210`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1793054210, false, body4)
  internal val `lambda$_1318830166`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1318830166, false, body3)
  internal val `lambda$_1213401147`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1213401147, false, body2)
  internal val `lambda$_832615879`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-832615879, false, body14)
  internal val `lambda$_660624860`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-660624860, false, body11)
  internal val `lambda$_628681576`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-628681576, false, body10)
  internal val `lambda$_414727177`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-414727177, false, body9)
  internal val `lambda$_216900612`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-216900612, false, body8)

  internal val `lambda$1594082470`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1594082470, false, body1594082470)

  internal val `lambda$97071097`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(97071097, false, body97071097)

  internal val `lambda$_1148310512`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1148310512, false, body1)
  internal val `lambda$_2124918840`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-2124918840, false, body7)
  internal val `lambda$_1864500138`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1864500138, false, body5)
  internal val `lambda$_784228616`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-784228616, false, body12)
  internal val `lambda$283418572`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(283418572, false, body283418572)

  internal val `lambda$23546698`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(23546698, false, body23546698)

  internal val `lambda$909605517`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(909605517, false, body909605517)

  internal val `lambda$833361295`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(833361295, false, body833361295)

  internal val `lambda$593652439`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(593652439, false, body593652439)

  internal val `lambda$1424851188`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1424851188, false, body1424851188)

  internal val `lambda$1037175083`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1037175083, false, body1037175083)

  internal val `lambda$1277327314`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1277327314, false, body1277327314)

  internal val `lambda$81086385`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(81086385, false, body81086385)

  internal val `lambda$127717306`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(127717306, false, body127717306)

  internal val `lambda$305490094`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(305490094, false, body305490094)

  internal val `lambda$355294515`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(355294515, false, body355294515)

  internal val `lambda$1449950567`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1449950567, false, body1449950567)
}
