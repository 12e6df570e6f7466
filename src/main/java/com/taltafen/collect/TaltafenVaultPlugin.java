package com.taltafen.collect;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Taltafen Vault — the page's name for the key store that {@link TaltafenVault} keeps. The page
 * calls no method of it yet; the sender seals the server key itself.
 */
@CapacitorPlugin(name = "TaltafenVault")
public class TaltafenVaultPlugin extends Plugin {
}
