package com.dalralin.util.key;

/** What checks a licence; nothing calls through it. */
public interface LicenseValidator {
}
