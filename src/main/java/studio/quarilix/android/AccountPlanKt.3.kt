package studio.quarilix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the account and plan screens.
@Suppress("FunctionName", "ObjectPropertyName", "ClassName")
internal object `ComposableSingletons$AccountPlanKt` {
  // Row prompting the user to link an Quarilix account.
  internal val `lambda$-332223689`: @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(12.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Fixed 38.dp size keeps the icon from shrinking when the text column wraps.
      AccountProfileIcon(Modifier.size(38.dp))
      // weight(1f) gives this column all the width the icon and trailing text leave, so long copy
      // wraps here and the trailing text stays at the row's end.
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(3.dp),
      ) {
        Text("Link an Quarilix account", fontWeight = FontWeight.SemiBold)
        Text(
          "Use your iPhone\u2019s transfer allowance on this device.",
          color = accountColors.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
        )
      }
      Text("\u203a", color = accountColors.primary, fontSize = 21.sp)
    }
  }

  /**
   * Size and weight are set here to override whatever text style the enclosing row slot supplies.
   */
  internal val `lambda$1820580560`: @Composable RowScope.() -> Unit = {
    Text("Account and plans", fontSize = 14.sp, fontWeight = FontWeight.Normal)
  }

  /**
   * The same label also appears in a second lambda further down.
   */
  internal val `lambda$1764168658`: @Composable RowScope.() -> Unit = {
    Text("My devices")
  }

  internal val `lambda$-218143704`: @Composable RowScope.() -> Unit = {
    Text("Compare plans")
  }

  internal val `lambda$-114068847`: @Composable RowScope.() -> Unit = {
    Text("My devices")
  }

  internal val `lambda$1487552248`: @Composable RowScope.() -> Unit = {
    Text("Back")
  }

  internal val `lambda$1631800926`: @Composable RowScope.() -> Unit = {
    Text("Cancel linking")
  }

  internal val `lambda$-310377539`: @Composable RowScope.() -> Unit = {
    Text("Unlink this device")
  }

  internal val `lambda$-1546059371`: @Composable RowScope.() -> Unit = {
    Text("Copy code")
  }
}
