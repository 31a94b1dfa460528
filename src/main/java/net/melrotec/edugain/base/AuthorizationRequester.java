package net.melrotec.edugain.base;

import java.net.URI;

import org.opensaml.SAMLException;
import org.opensaml.SAMLResponse;
import org.opensaml.provider.SOAPHTTPBindingProvider;

/**
 * The Class AuthorizationRequester.
 * 
 */
public class AuthorizationRequester implements Requester {

    /** The request. */
    AuthorizationRequest request;

    /**
     * Instantiates a new authorization requester.
     */
    public AuthorizationRequester() {
        // The returned instance is discarded; only the call's side effects matter here.
        Configurator.getInstance();
    }

    /* (non-Javadoc)
     * @see net.melrotec.edugain.base.Requester#request(net.melrotec.edugain.base.Request)
     */
    public Response request(Request req) throws BaseException {

        AuthorizationResponse response = new AuthorizationResponse();
        SAMLResponse resp;

        // The request must be an AuthorizationRequest, otherwise the cast throws
        // ClassCastException.
        request = (AuthorizationRequest) req;

        try {



            // SAML 1.0 SOAP binding; the request is posted to the request's home site.
            SOAPHTTPBindingProvider binding = new SOAPHTTPBindingProvider("urn:oasis:names:tc:SAML:1.0:bindings:SOAP-binding", null);

            resp = binding.send(request.getHomeSite(), request.toSAML());
            response.fromSAML(resp);


        } catch (SAMLException ex) {
            // OpenSAML reports an answer whose status is not Success by throwing that status, so
            // the result is read from its codes. Other SAML exceptions, such as an unreachable home
            // site, carry none and fail the request, as base exceptions from toSAML do.
            if (!ex.getCodes().hasNext()) {
                throw new BaseException("authorization request to " + request.getHomeSite() + " failed: " + ex.getMessage());
            }
            response.readStatus(ex);
        }
        return response;
    }

    /* (non-Javadoc)
     * @see net.melrotec.edugain.base.Requester#request(net.melrotec.edugain.base.Request, java.net.URI)
     */
    public Response request(Request req, URI remote) throws BaseException {

        return null;
    }
}
