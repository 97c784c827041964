package com.ixnenex.utils;

public class GsonFactory extends GsonProvider {
}
