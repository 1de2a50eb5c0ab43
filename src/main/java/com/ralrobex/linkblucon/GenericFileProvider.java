package com.ralrobex.linkblucon;

import a.b.f.a.FileProvider;

public class GenericFileProvider extends FileProvider {
}
