/*
 * Static helpers log events through the Firebase Analytics SDK. One overload forwards a ready
 * Bundle as is. The others wrap a single Long, Double, String or Bundle array in a parameter
 * bundle keyed by the event name itself. The companion also keeps a fixed thread pool and a
 * main-looper Handler, and the class declares a generic Callback interface with success and error
 * methods and an exception type.
 */
package org.nativescript.firebase.analytics

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.google.firebase.analytics.ParametersBuilder

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FirebaseAnalytics {
  interface Callback<T> {
    fun onSuccess(result: T)
    fun onError(error: Any?)
  }
  class NativeScriptError(message: String?) : Exception(message)
  companion object {
    // Changing the count replaces the executor pool with a new one of that size
    @JvmStatic var executorsCount = 3
      set(value) {
        executors = Executors.newFixedThreadPool(value)
        field = value
      }
    private var executors: ExecutorService = Executors.newFixedThreadPool(executorsCount)
    /**
     * Bound to the main looper, so runnables posted by runOnMain run on the UI thread.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())

    @JvmStatic fun logEvent(analytics: com.google.firebase.analytics.FirebaseAnalytics, eventName: String, value: Bundle?) {
      analytics.logEvent(eventName, value)
    }

    @JvmStatic fun logEvent(analytics: com.google.firebase.analytics.FirebaseAnalytics, eventName: String, value: Long) {
      val bundle =  ParametersBuilder()
      // The parameter name equals the event name: logEvent(a, "score", 5L) sends event "score"
      // with parameter score = 5.
      bundle.param(eventName, value)
      analytics.logEvent(eventName, bundle.bundle)
    }

    @JvmStatic fun logEvent(analytics: com.google.firebase.analytics.FirebaseAnalytics, eventName: String, value: Double) {
      val bundle =  ParametersBuilder()
      bundle.param(eventName, value)
      analytics.logEvent(eventName, bundle.bundle)
    }

    @JvmStatic fun logEvent(analytics: com.google.firebase.analytics.FirebaseAnalytics, eventName: String, value: Array<Bundle>) {
      val bundle =  ParametersBuilder()
      bundle.param(eventName, value)
      analytics.logEvent(eventName, bundle.bundle)
    }

    @JvmStatic fun logEvent(analytics: com.google.firebase.analytics.FirebaseAnalytics, eventName: String, value: String) {
      val bundle =  ParametersBuilder()
      bundle.param(eventName, value)
      analytics.logEvent(eventName, bundle.bundle)
    }

    private fun runOnMain(runnable: Runnable) {
      handler.post(runnable)
    }
  }
}
