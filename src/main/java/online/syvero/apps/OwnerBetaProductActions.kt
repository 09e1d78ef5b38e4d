/*
 * Shows owner-only controls for a product's bundled beta APK, and only when owner mode is on and
 * the product has a beta asset. If the installed package's signer conflicts, a blocking notice
 * replaces the controls. Install and update flags are held in state keyed by productId. They are
 * re-read on every resume, on each button press and by the refresh button. The main button decides
 * at click time whether to open the app, ask for install permission, or verify the APK and hand it
 * to Android's installer in a coroutine.
 */
package online.syvero.apps

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun OwnerBetaProductActions(productId: String, fa: Boolean) {
    val context = LocalContext.current
    // If either check fails, nothing is rendered and none of the state below is created for this
    // product.
    if (!OwnerBetaPrograms.ownerMode(context) || !OwnerBetaPrograms.hasBetaAsset(productId)) return
    // This check runs before any button appears, so neither opening nor installing is reachable
    // for a package whose signer is not approved.
    if (OwnerBetaPrograms.hasSignatureConflict(context, productId)) {
        Text(
            text = if (fa) "نصب/اجرا مسدود است: امضای برنامهٔ نصب‌شده مورد تأیید نوآوا نیست."
            else "Install/open blocked: installed package signer is not approved.",
        )
        return
    }

    val scope = rememberCoroutineScope()
    // Keyed on productId, so switching products discards the old flags. After the first read,
    // changes arrive only through the resume observer or the button clicks.
    val installed = remember(productId) { mutableStateOf(OwnerBetaPrograms.installed(context, productId)) }
    val betaUpdate = remember(productId) { mutableStateOf(OwnerBetaPrograms.betaUpdateAvailable(context, productId)) }
    // When the context is not a LifecycleOwner, this is null and no observer is added, so the
    // flags refresh only on clicks.
    val lifecycle = (context as? LifecycleOwner)?.lifecycle
    DisposableEffect(lifecycle, productId) {
        // Refresh install state when returning from the installer or settings.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                installed.value = OwnerBetaPrograms.installed(context, productId)
                betaUpdate.value = OwnerBetaPrograms.betaUpdateAvailable(context, productId)
            }
        }
        lifecycle?.addObserver(observer)
        // Removing the observer when the effect is disposed or its keys change keeps an old
        // observer from writing into another product's state.
        onDispose { lifecycle?.removeObserver(observer) }
    }
    val busy = remember(productId) { mutableStateOf(false) }
    val message = remember(productId) { mutableStateOf<String?>(null) }

    HorizontalDivider()
    Text(
        text = if (fa) "آزمایش واقعی مالک · نسخهٔ آزمایشی" else "Owner QA · actual installable beta",
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        text = if (fa) "این APK واقعی و قابل نصب است، اما هنوز برای کاربران عمومی تأیید نشده. نصب فقط با تأیید خودت در اندروید انجام می‌شود."
        else "This is a real APK for owner testing, not an approved public release. Android asks for your consent before installing.",
        style = MaterialTheme.typography.bodySmall,
    )
    Button(
        onClick = {
            installed.value = OwnerBetaPrograms.installed(context, productId)
            betaUpdate.value = OwnerBetaPrograms.betaUpdateAvailable(context, productId)
            if (installed.value && !betaUpdate.value) {
                try {
                    OwnerBetaPrograms.launchInstalled(context, productId)
                    message.value = if (fa) "برنامهٔ نصب‌شده باز شد." else "Opened installed app."
                } catch (error: Exception) {
                    message.value = if (fa) "اجرای برنامه ممکن نشد؛ نصب را بررسی کن." else "Could not open installed app."
                }
            } else if (!OwnerBetaPrograms.canInstall(context)) {
                message.value = if (fa) "ابتدا نصب از این منبع را در تنظیمات اندروید مجاز کن."
                else "Allow installations from this source in Android settings first."
                // The hint is set first, so a failed settings request overwrites it with the
                // unavailable text. The user must press again after granting permission.
                try {
                    OwnerBetaPrograms.requestInstallPermission(context)
                } catch (error: Exception) {
                    message.value = if (fa) "صفحهٔ مجوز در دسترس نیست." else "Android install settings unavailable."
                }
            } else {
                scope.launch {
                    // The busy flag disables the button through enabled, so a second press cannot
                    // start a parallel verify-and-launch run.
                    busy.value = true
                    message.value = if (fa) "در حال کنترل امضا و فایل واقعی…" else "Checking bundled APK and signer…"
                    try {
                        val install = OwnerBetaPrograms.prepareBundled(context, productId)
                        OwnerBetaPrograms.launchBundledInstall(context, install)
                        // Success here only means the installer was launched. The real install
                        // result shows up through the ON_RESUME refresh.
                        message.value = if (fa) "فایل معتبر است؛ اکنون نصب را در اندروید تأیید کن."
                        else "APK verified. Confirm installation in Android."
                    } catch (error: CancellationException) {
                        // Rethrowing means a cancelled scope, such as this composable leaving
                        // composition, is not reported as a verification failure. The finally
                        // block still clears busy.
                        throw error
                    } catch (error: Exception) {
                        message.value = if (fa) "نصب متوقف شد: بسته یا گواهی مورد تأیید نیست."
                        else "Install blocked: APK or signer verification failed."
                    } finally {
                        busy.value = false
                    }
                }
            }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
        enabled = !busy.value,
    ) {
        // The label uses the same flags as the click handler: installed with update shows update,
        // installed alone shows open, and anything else shows install.
        Text(
            if (installed.value && betaUpdate.value) (if (fa) "به‌روزرسانی نسخهٔ آزمایشی" else "Update beta app")
            else if (installed.value) (if (fa) "بازکردن برنامه" else "Open app")
            else (if (fa) "نصب نسخهٔ بتا" else "Install beta"),
        )
    }
    // This button only re-reads both flags and reports the installed state. A changed update flag
    // also relabels the main button.
    OutlinedButton(
        onClick = {
            installed.value = OwnerBetaPrograms.installed(context, productId)
            betaUpdate.value = OwnerBetaPrograms.betaUpdateAvailable(context, productId)
            message.value = if (installed.value) {
                if (fa) "برنامه روی این دستگاه نصب است." else "App is installed on this device."
            } else {
                if (fa) "هنوز نصب نشده است." else "Not installed yet."
            }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
    ) {
        Text(if (fa) "بررسی وضعیت نصب" else "Refresh install status")
    }
    // The progress bar is visible only while the install coroutine is running.
    if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    message.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}
