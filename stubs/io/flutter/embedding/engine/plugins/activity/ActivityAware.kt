// Stand-in for the Flutter engine (not served by any registry here): what a plug-in is handed on
// attaching to the app's activity.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

/**
 * Holds only the activity, unlike Flutter's binding interface, which also registers activity
 * result listeners.
 */
class ActivityPluginBinding(val activity: Activity)

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
