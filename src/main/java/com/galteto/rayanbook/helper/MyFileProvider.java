/*
 * Plain FileProvider subclass that adds nothing, usable as its own provider class.
 */
package com.galteto.rayanbook.helper;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
