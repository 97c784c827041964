/*
 * Maps each document kind to a fixed integer code, which getType reads back.
 */
package com.fenvabex.mdr.enums;

import androidx.annotation.Keep;

import annotation.ApiEnumMarker;

@ApiEnumMarker
@Keep
public enum DocumentType {
PASSPORT(0),
ID_CARD(1),
VISA(2);

DocumentType(int type){
  this.type = type;
}

private final int type;

public final int getType() {
	return type;
}
}
