/*
 * Declares two lookups on a store, one bounded by a time range and one by both a sequence range
 * and a time range; each takes a handler and may throw I/O or store exceptions.
 */
package ca.syberia.store;

import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NpPacketHandler;

import java.io.IOException;

public interface GetStore
    {
    public void getUsingTime(NpPacketHandler handler, TimeRange timeRange) 
    	throws IOException, StoreException;
    
    
    public void getUsingSequenceAndTime(NpPacketHandler handler, 
            SequenceRange seqRange, TimeRange timeRange) 
        throws IOException, StoreException;
    }
