package com.lanravo.api;

import com.lanravo.SdkTestCase;

public abstract class ApiTestCase extends SdkTestCase {
}
