@file:JvmName("ReplayLogicKt")

package de.ixbera.app

/** Konstante Simulations-Genauigkeit in Metern. */
const val FIXED_ACCURACY_M = 5f
