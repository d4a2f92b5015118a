// Stand-in for the sign-in service, which is not rebuilt here: an email field and a Sign in button;
// the shop stand-in answers its customer's token for that customer's email.
package com.solrito.commentsoldkit.modules.signin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSEmail
import com.solrito.commentsoldkit.entities.CSStatusJWT
import com.solrito.commentsoldkit.modules.events.DataLakeService
import com.solrito.commentsoldkit.modules.events.SignInType
import com.solrito.commentsoldkit.services.data.DataStorage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** Signs the shopper in; its host hears of it through the fragment result [RESULT]. */
@AndroidEntryPoint(BottomSheetDialogFragment::class)
class SignInSheetFragment : Hilt_SignInSheetFragment() {

    @Inject
    lateinit var service: CSService
    @Inject
    lateinit var serviceManager: CSServiceManager
    @Inject
    lateinit var dataStorage: DataStorage
    @Inject
    lateinit var dataLakeService: DataLakeService

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_sign_in, container, false).apply {
            // The location comes from the "fromLocation" argument and is read once, when the view
            // is made. Both the success path and the error path tag their sign-in event with it.
            val location = dataLakeService.convertStringToLocationValue(arguments?.getString("fromLocation"))
            findViewById<Button>(R.id.sign_in_button).setOnClickListener {
                // The email is trimmed before sending, so spaces around it never reach the shop.
                // An empty field is still sent as an empty email.
                val email = CSEmail(findViewById<EditText>(R.id.sign_in_email).text.toString().trim())
                serviceManager.makeRequest(false, service.signIn(email), object : CSCallback<CSStatusJWT> {
                    override fun onSuccess(obj: CSStatusJWT?) {
                        val jwt = obj?.jwt
                        // The event is logged before the token check, so an answer without a jwt
                        // counts as a failed sign-in.
                        dataLakeService.signIn(location, jwt != null, SignInType.EMAIL)
                        if (jwt == null) {
                            Toast.makeText(context, R.string.sign_in_failed, Toast.LENGTH_LONG).show()
                            return
                        }
                        // The token and the end of guest mode are stored before the result is
                        // posted. A host that reads DataStorage when it hears RESULT therefore
                        // already finds the signed-in state.
                        dataStorage.setString("jwt", jwt)
                        dataStorage.setBoolean("PREFERENCE_IS_GUEST_MODE", false)
                        // The result goes to the parent fragment manager with an empty Bundle, so
                        // the host must listen there under RESULT.
                        parentFragmentManager.setFragmentResult(RESULT, Bundle())
                        dismiss()
                    }

                    override fun onError(ex: Throwable?) {
                        // On a failed request the sheet stays open for another try, and the toast
                        // shows the exception's message, which may be null.
                        dataLakeService.signIn(location, false, SignInType.EMAIL)
                        Toast.makeText(context, ex?.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                })
            }
        }

    companion object {
        const val RESULT = "signed_in"
    }
}
