/*
 * Declares a FileProvider subclass that adds no behaviour of its own.
 */
package com.ralrobex.linkblucon;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
