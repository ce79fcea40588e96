/*
 * Empty Serializable base type that declares no fields or methods.
 */
package com.evvirex.larkcore.request.Bean;

import java.io.Serializable;

public class BaseRequestBean implements Serializable {
}
