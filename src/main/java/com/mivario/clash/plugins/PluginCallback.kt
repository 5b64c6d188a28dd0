/*
 * Defines the callback type: takes a nullable string, returns nothing.
 */
package com.mivario.clash.plugins

typealias PluginCallback = (String?) -> Unit
