package com.nd.android.note.view.edit;

/**
 * 功能：分享笔记(继承TxtEditNote)
 * 
 */
public class ShareEditNote extends TxtEditNote {
}
