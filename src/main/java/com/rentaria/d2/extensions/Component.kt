/*
 * Holds a mutable list of steps and an optional terminal.
 */
package com.rentaria.d2.extensions

data class Component(
  var steps: MutableList<Step> = mutableListOf(),
  var terminal: Terminal? = null
)
