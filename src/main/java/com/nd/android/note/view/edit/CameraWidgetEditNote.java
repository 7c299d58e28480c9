/*
 * Adds nothing and behaves exactly like BaseWidgetEditNote under its own class name.
 */
package com.nd.android.note.view.edit;

public class CameraWidgetEditNote extends BaseWidgetEditNote{
}
