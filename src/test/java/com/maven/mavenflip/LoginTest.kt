/*
 * Checks the CPF sign-in. A known subscriber is signed in and sent to the paid edition named in
 * the extras. Unknown or empty input gets a toast and the screen stays. The club button follows
 * the sign-in state. signIn() types the CPF, clicks, and waits until the screen finishes or a
 * toast shows.
 */
package com.maven.mavenflip

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.maven.mavenflip.view.activity.neoflip.NeoFlipClubActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {

    private fun signIn(cpf: String, vararg extras: Pair<String, String>): NeoFlipLoginCpfActivity {
        loaded()
        val intent = Intent(app, NeoFlipLoginCpfActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        val a = Robolectric.buildActivity(NeoFlipLoginCpfActivity::class.java, intent).setup().get()
        a.findViewById<EditText>(R.id.txtCpf).setText(cpf)
        // Clearing toasts first keeps an earlier toast from ending the wait.
        ShadowToast.reset()
        a.findViewById<View>(R.id.btnLogin).performClick()
        // Either outcome ends the wait: success finishes the screen, and refusal shows a toast.
        idleUntil("the answer") { a.isFinishing || ShadowToast.getLatestToast() != null }
        return a
    }

    @Test
    fun aSubscriberSignsInAndThePaidEditionOpens() {
        val a = signIn("529.982.247-25", "ed" to "OLB101")
        assertTrue(a.isFinishing)
        assertTrue(app.isLogin())
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(NeoFlip2EditionActivity::class.java.name, opened.component!!.className)
        // Only ed was passed in, yet the started intent carries cd "OLB" as well.
        assertEquals(listOf("OLB", "OLB101"), listOf(opened.getStringExtra("cd"), opened.getStringExtra("ed")))
    }

    @Test
    fun anUnknownOrEmptyCpfIsRefused() {
        val a = signIn("123.456.789-00", "ed" to "OLB101")
        assertFalse(a.isFinishing || app.isLogin())
        assertEquals("CPF não encontrado entre os assinantes", ShadowToast.getTextOfLatestToast())
        // Called without extras, an empty CPF is refused with its own message.
        assertFalse(signIn("").isFinishing)
        assertEquals("Informe o seu CPF", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theClubButtonOpensTheClubOnceSignedInAndTheSignInBefore() {
        val home = Robolectric.buildActivity(NeoFlipMainActivity::class.java).setup().get()
        idleUntil("the home") { home.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        home.findViewById<View>(R.id.btnCardClub).performClick()
        // While signed out, the club button leads to sign-in.
        assertEquals(NeoFlipLoginCpfActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // The sign-in runs in a separate activity, and the app's login state carries over to this
        // home.
        signIn("11144477735")
        home.findViewById<View>(R.id.btnCardClub).performClick()
        val club = shadowOf(home).nextStartedActivity
        assertEquals(NeoFlipClubActivity::class.java.name, club.component!!.className)
        // Building the club activity from the captured intent checks that its title shows the
        // subscriber's name.
        val card = Robolectric.buildActivity(NeoFlipClubActivity::class.java, club).setup().get()
        assertEquals("João Souza", card.findViewById<TextView>(R.id.txtTitle).text)
    }
}
