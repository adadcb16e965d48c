/*
 * Fills the card from the app's login preferences, where sign-in stores name and cpf. When nothing
 * is saved, both fields show empty text.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R

/** The signed-in subscriber's club card. */
class NeoFlipClubActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_club)
        val login = (application as MavenFlipApp).login
        findViewById<TextView>(R.id.txtTitle).text = login.getString("name", "")
        findViewById<TextView>(R.id.txtCpf).text = login.getString("cpf", "")
    }
}
