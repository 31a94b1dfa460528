package net.melrotec.edugain.base;

/**
 * The Class AuthorizationResponder is used to respond to an Authorisation Request.
 * 
 */
public class AutorizationResponder {
}
