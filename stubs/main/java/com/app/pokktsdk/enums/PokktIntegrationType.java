// Stand-in for the Pokkt SDK: which campaign kinds the app integrates.
package com.app.pokktsdk.enums;

public enum PokktIntegrationType {
    INTEGRATION_TYPE_VIDEO,
    INTEGRATION_TYPE_OFFERWALL,
    INTEGRATION_TYPE_ALL
}
