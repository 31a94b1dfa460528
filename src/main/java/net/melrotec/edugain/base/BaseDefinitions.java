package net.melrotec.edugain.base;

import org.opensaml.XML;

/**
 * Extending OpenSAML's XML class lets subclasses use its namespace constants alongside the eduGAIN
 * constants defined here.
 */
public abstract class BaseDefinitions extends XML {

    /** Namespaces and eduGAIN service error messages. */
    public static final String EDUGAIN_NS = "urn:geant2:edugain:protocol";
    

    /** eduGAIN schema ID. */
    public static final String EDUGAIN_SCHEMA_ID = "eduGAIN-Schema.xsd";

    /** Entity status constants, to be used by eduGAIN clients. */
    public static final int UNKNOWN = 0;

    /** The Constant TRUSTED. */
    public static final int TRUSTED = 1;

    /** The Constant UNTRUSTED. */
    public static final int UNTRUSTED = 2;

    /** URL to the service providing information on eduGAIN entities. */
    public static final String EDUGAIN_CID_RESOLVER = "https://registry.edugain.org/resolver?urn=";

    
}
