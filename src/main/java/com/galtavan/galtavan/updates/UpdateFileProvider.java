/*
 * FileProvider subclass with no members of its own; all behaviour is inherited.
 */
package com.galtavan.galtavan.updates;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {
}
