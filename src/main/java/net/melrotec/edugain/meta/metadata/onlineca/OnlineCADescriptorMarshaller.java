package net.melrotec.edugain.meta.metadata.onlineca;

import org.opensaml.saml2.metadata.impl.RoleDescriptorMarshaller;

/**
 * Marshaller of {@link OnlineCADescriptor}: the RoleDescriptor attributes; the services are
 * marshalled as its children.
 */
public class OnlineCADescriptorMarshaller extends RoleDescriptorMarshaller {
}
