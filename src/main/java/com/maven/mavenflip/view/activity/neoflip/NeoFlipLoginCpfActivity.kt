/*
 * Sends the typed CPF to the server on a background thread. When the subscriber is found, it saves
 * cpf and name to the login preferences that isLogin and the club card read. It then opens the
 * edition named in the extras if the store holds it, and closes.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.api.FlipApi
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Sign-in of a subscriber by CPF. Extras: "ed", the edition to open once signed in, and an
 * optional "pageId".
 */
class NeoFlipLoginCpfActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_login_cpf)
        val txtCpf = findViewById<EditText>(R.id.txtCpf)
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // Keeps only the digits, so 123.456.789-09 becomes 12345678909; input with no digit
            // stops here with a prompt.
            val cpf = txtCpf.text.toString().filter { it.isDigit() }
            if (cpf.isEmpty()) {
                Toast.makeText(this, "Informe o seu CPF", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            thread {
                // Any exception, including the IOException for a refused CPF, becomes null and
                // shows the not-found message.
                val subscriber = try { FlipApi(this).login(cpf) } catch (e: Exception) { null }
                runOnUiThread {
                    if (subscriber == null) Toast.makeText(this, "CPF não encontrado entre os assinantes", Toast.LENGTH_LONG).show()
                    else signedIn(subscriber)
                }
            }
        }
    }

    private fun signedIn(subscriber: JSONObject) {
        val app = application as MavenFlipApp
        app.login.edit().putString("cpf", subscriber.getString("cpf")).putString("name", subscriber.getString("name")).apply()
        // An edition missing from the store, or one with no cd, skips the reader; the activity
        // finishes either way.
        intent.extras?.getString("ed")?.let { ed ->
            app.datasourcereadonly.getIssueByEd(ed)?.cd?.let { cd -> NeoFlip2EditionActivity.openEdition(this, cd, ed) }
        }
        finish()
    }
}
