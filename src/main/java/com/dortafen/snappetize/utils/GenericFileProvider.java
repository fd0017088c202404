/*
 * Adds nothing to FileProvider; all its behavior is inherited unchanged.
 */
package com.dortafen.snappetize.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
