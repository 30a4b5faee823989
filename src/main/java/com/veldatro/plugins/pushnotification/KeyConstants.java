package com.veldatro.plugins.pushnotification;

/**
 * Marks the plug-in's classes that share its keys; the keys themselves are written where they are
 * used.
 */
interface KeyConstants {
}
