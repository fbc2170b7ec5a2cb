/*
 * Lists the named Glide module so Glide's annotation processing finds it.
 */
package com.bumptech.glide.annotation.compiler;

@Index(
    modules = "com.bririzo.ui.loader.CPDFUiLibraryGlideModule")
public class GlideIndexer_GlideModule_com_bririzo_ui_loader_CPDFUiLibraryGlideModule {
}
