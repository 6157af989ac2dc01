// Stand-in for the Flutter engine (not served by any registry here): what a plug-in is handed on
// attaching to the engine.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

/**
 * Binding here holds only a messenger, unlike Flutter's, which also gives the application context.
 */
interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
