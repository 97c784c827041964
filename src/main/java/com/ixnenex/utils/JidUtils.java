package com.ixnenex.utils;

public class JidUtils extends MessageHelper {
}
