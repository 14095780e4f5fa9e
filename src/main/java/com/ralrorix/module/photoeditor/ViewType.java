package com.ralrorix.module.photoeditor;

/**
 * Kind of layer an OnPhotoEditorListener callback is about. The dedication editors only ever hold
 * one text layer.
 */
public enum ViewType {
    TEXT
}
