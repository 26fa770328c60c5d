/*
 * Converts discovery scopes into IP sets by turning each scope element into an address, range or
 * network set and merging them into one composite set per scope. Each element's excludes are
 * converted the same way and subtracted from that composite. The path runs from the array overload
 * to the single-scope overload, then convertUncached, then the per-element convert. Any missing
 * attribute or unknown element type stops the whole conversion with a MalformedScopeException that
 * carries a localized message. No state is shared between calls, and the static map is never read
 * or written here.
 */
package com.seldelor.platform.ip;

import com.seldelor.platform.ip.messages.PlatformIpLocalizedMessages;
import com.seldelor.platform.logger.LogFactory;
import com.seldelor.platform.logger.Logger;
import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.discovery.scope.IpAddressScope;
import com.seldelor.platform.model.discovery.scope.IpNetworkScope;
import com.seldelor.platform.model.discovery.scope.IpRangeScope;
import com.seldelor.platform.model.discovery.scope.Scope;
import com.seldelor.platform.model.discovery.scope.ScopeElement;
import com.seldelor.platform.model.topology.net.IpAddress;
import com.seldelor.platform.model.topology.net.IpNetwork;
import com.seldelor.platform.util.ModelFactory;
import com.seldelor.platform.util.Props;
import com.seldelor.platform.util.StringUtils;

import java.util.WeakHashMap;

public class ScopeToIpSet {
    private static final Logger logger = LogFactory.getLogger(ScopeToIpSet.class);

    // Cache of converted sets; not used while "useCache_" is false.
    private static final WeakHashMap scopeToIpCompositeSetMap_ = new WeakHashMap();
    private static final boolean useCache_ = false;

	/**
	 * Read once when the class loads. It only decides whether the per-element conversion writes
	 * its extra debug lines.
	 */
	private static final boolean extraDebugging_ = Props.getPlatformIpExtraDebugging();

    /**
     * Constructs an "IpCompositeSet" that represents a "similar" area as each
     * given Scope.
     */
    public static IpCompositeSet[] convert( Scope[] scopes ) throws ScopeException {
        // The result has the same length and order as the input. A null entry yields null at the
        // same index, because the single-scope overload returns null for it.
        IpCompositeSet[] ipSets = new IpCompositeSet[scopes.length];
        for( int i = 0; i < scopes.length; i++ ) {
            ipSets[i] = convert( scopes[i] );
        }
        return ipSets;
    }
    
    public static IpCompositeSet convert( Scope scope ) throws ScopeException {
        // A null scope gives null, but a scope with no elements gives an empty composite set from
        // convertUncached.
        if( scope == null ) return null;
        return convertUncached( scope );
    }
    
    private static IpCompositeSet convertUncached( Scope scope ) throws ScopeException {
        IpCompositeSet ipCompositeSet = new IpCompositeSet();
        
        // Checking hasElements first means a scope without elements never calls getElements and
        // returns the empty set.
        if( scope != null && scope.hasElements() ) {
            ScopeElement[] elements;
            try {
                elements = scope.getElements();
            } catch( AttributeNotSetException e ) {
                // We should already have checked for this above, but just to be sure...
                Object[] params = new Object[] { scope };
                // If getElements still reports the attribute as unset, the error is reported as
                // E.20 with the scope as its parameter.
                throw new MalformedScopeException( PlatformIpLocalizedMessages.getFormattedString( "PLATFORM.IP.E.20", params ) );
            }
            if( elements != null ) {
                for( int i = 0; i < elements.length; i++ ) {
                    ScopeElement element = elements[i];

                    IpSet convertedElement = convert( element );
                    
                    // Each element is included and then its own excludes are applied at once,
                    // before the next element is handled.
                    ipCompositeSet.includeSet( convertedElement );

                    if( element.hasExcludes() ) {
                        ScopeElement[] excludes;
                        try {
                            excludes = element.getExcludes();
                        } catch( AttributeNotSetException e ) {
                            Object[] params = new Object[] { element };
                            // Excludes that are flagged present but cannot be read are reported as
                            // E.5 with the element as its parameter.
                            throw new MalformedScopeException( PlatformIpLocalizedMessages.getFormattedString( "PLATFORM.IP.E.5", params ) );
                        }
                        if( excludes != null ) {
                            for( int j = 0; j < excludes.length; j++ ) {
                                // Excludes go through the same element conversion, so an exclude
                                // can be an address, a range or a network. An exclude's own
                                // excludes are not read here.
                                IpSet excludeSet = convert( excludes[j] );
                                ipCompositeSet.excludeSet( excludeSet );
                            }
                        }
                    }

                }
            }
        }
        
        return ipCompositeSet;
    }
    
    /**
     * Chooses the set type from the element's concrete class and builds the matching model objects
     * through ModelFactory.
     */
    private static IpSet convert( ScopeElement element ) throws ScopeException {
        if( element instanceof IpAddressScope ) {
            try {
                if (extraDebugging_) logger.debug("Dealing with IpAddressScope");
                IpAddressScope ipAddressScope = (IpAddressScope)element;
                // An address element without an IP is rejected with E.6 before any IpAddress is
                // created.
                if( !ipAddressScope.hasIp() ) {
                    Object[] params = new Object[] { element };
                    throw new MalformedScopeException( PlatformIpLocalizedMessages.getFormattedString( "PLATFORM.IP.E.6", params ) );
                }
                IpAddress ipAddress = (IpAddress)ModelFactory.newInstance( IpAddress.class, true );
                ipAddress.setDotNotation( ipAddressScope.getIp() );
                if (extraDebugging_) logger.debug("DotNotation is "+ ipAddress.getDotNotation());
                return new IpAddressSet( ipAddress );
            } catch( AttributeNotSetException e ) {
                // A missing attribute is reported as E.7 with the element and the exception text.
                // All three element kinds use this same code.
                Object[] params = new Object[] { element, StringUtils.toString( e ) };
                throw new MalformedScopeException( PlatformIpLocalizedMessages.getFormattedString( "PLATFORM.IP.E.7", params ) );
            }
            
        }else if( element instanceof IpRangeScope ) {
            try {
                if (extraDebugging_) logger.debug("Dealing with IpRangeScope");
                IpRangeScope ipRangeScope = (IpRangeScope)element;
                // There is no has-check for the range ends. An unset start or end shows up as the
                // getter's AttributeNotSetException and is reported as E.7.
                IpAddress start = (IpAddress)ModelFactory.newInstance( IpAddress.class, true );
                start.setDotNotation( ipRangeScope.getStart() );
                IpAddress end = (IpAddress)ModelFactory.newInstance( IpAddress.class, true );
                end.setDotNotation( ipRangeScope.getEnd() );
                return new IpRangeSet( start, end );
            } catch( AttributeNotSetException e ) {
                Object[] params = new Object[] { element, StringUtils.toString( e ) };
                throw new MalformedScopeException( PlatformIpLocalizedMessages.getFormattedString( "PLATFORM.IP.E.7", params ) );
            }
            
        }else if( element instanceof IpNetworkScope ) {
            try {
                if (extraDebugging_) logger.debug("Dealing with IpNetworkScope");
                IpNetworkScope ipNetworkScope = (IpNetworkScope)element;
                IpNetwork ipNetwork = (IpNetwork)ModelFactory.newInstance( IpNetwork.class, true );
                // The network set is built from the scope's IP address, used as the subnet
                // address, and its subnet mask.
                ipNetwork.setSubnetAddress( ipNetworkScope.getIpAddress() );
                ipNetwork.setNetmask( ipNetworkScope.getSubnetMask() );
                return new IpNetworkSet( ipNetwork );
            } catch( AttributeNotSetException e ) {
                Object[] params = new Object[] { element, StringUtils.toString( e ) };
                throw new MalformedScopeException( PlatformIpLocalizedMessages.getFormattedString( "PLATFORM.IP.E.7", params ) );
            }
            
        }else {
            // Any other element class is rejected with E.24 and its class name. A null element
            // fails every instanceof test and ends here, where getClass throws
            // NullPointerException.
            Object[] params = new Object[] { element.getClass().getName() };
            throw new MalformedScopeException( PlatformIpLocalizedMessages.getFormattedString( "PLATFORM.IP.E.24", params ) );
        }
    }
    
}
