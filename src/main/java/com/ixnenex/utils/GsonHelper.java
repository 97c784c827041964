package com.ixnenex.utils;

public class GsonHelper extends GsonProvider {
}
