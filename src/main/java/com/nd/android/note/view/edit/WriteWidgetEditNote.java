package com.nd.android.note.view.edit;

/**
 * 功能：写笔记界面(继承基类BaseWidgetEditNote)
 * 
 */
public class WriteWidgetEditNote extends BaseWidgetEditNote {
}
