package com.galtavan.galtavan.updates;

import unnamed.rp0;

/**
 * Declares no members, so all behaviour comes from the superclass.
 */
public final class UpdateFileProvider extends rp0 {
}
