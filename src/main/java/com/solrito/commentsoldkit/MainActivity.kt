package com.solrito.commentsoldkit

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.solrito.commentsoldkit.modules.checkout.CheckoutActivity
import dagger.hilt.android.AndroidEntryPoint

/** The launcher: the shop's name, a button for each screen, and a container for the order details. */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.bag_button).setOnClickListener { startActivity(Intent(this, CheckoutActivity::class.java)) }
    }
}
