/*
 * Wraps analytics event logging, user properties and messaging topic subscription behind static
 * calls. Event and user-property calls branch on App.isDebug: when it is true they pass the data
 * only to Logger.d, and otherwise they go to App.mFirebaseAnalytics. Topic calls run regardless of
 * that flag and report their outcome asynchronously through a completion listener.
 */
package com.ralrorix.android.utils

import android.os.Bundle

import com.google.firebase.messaging.FirebaseMessaging
import com.ralrorix.android.singleton.App

object FirebaseHelper {
    val TAG: String = FirebaseHelper::class.java.simpleName

    @JvmStatic
    fun logEvent(eventKey: String,eventValue: String){
        val bundle = Bundle()
        // The value is always stored under the single key "param", so every event carries exactly
        // one string parameter whatever eventKey is.
        bundle.putString("param", eventValue)
        if(App.isDebug){
            Logger.d("$TAG Firebase Event : $eventKey", eventValue)
        }else{
            App.mFirebaseAnalytics.logEvent(eventKey, bundle)
        }
    }

    @JvmStatic
    fun setUserProperty(property: String, value: String){
        if(App.isDebug){
            Logger.d("$TAG Firebase UserProperty : $property", value)
        }else{
            App.mFirebaseAnalytics.setUserProperty(property, value)
        }
    }

    @JvmStatic
    fun subscribeToTopic(topic: String){
        Logger.d("$TAG Firebase subscribeToTopic ", topic)
        try {
            // The completion listener runs whether the task succeeds or fails, and the second log
            // line follows only an unsuccessful task. The catch covers exceptions thrown while
            // starting the call, not asynchronous failures.
            FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener { task ->
                Logger.d("$TAG Firebase subscribeToTopic  success ", topic)
                if(!task.isSuccessful){
                    Logger.d("$TAG Firebase subscribeToTopic  failed ", topic)
                }
            }
        }catch (e: Exception){
            Logger.d("$TAG Firebase subscribeToTopic  Exception -> $topic", e.message)
        }

    }

    @JvmStatic
    fun unsubscribeFromTopic(topic: String){
        Logger.d("$TAG Firebase unsubscribeFromTopic ", topic)
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener { task ->
                Logger.d("$TAG Firebase unsubscribeFromTopic  success ", topic)
                if(!task.isSuccessful){
                    Logger.d("$TAG Firebase unsubscribeFromTopic  failed ", topic)
                }
            }
        }catch (e : Exception){
            Logger.d("$TAG Firebase unsubscribeFromTopic  Exception ", topic)
            Logger.d("$TAG Firebase unsubscribeFromTopic  Exception ", e.message)
        }

    }

}
