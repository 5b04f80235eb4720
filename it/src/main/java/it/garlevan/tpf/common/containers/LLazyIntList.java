package it.garlevan.tpf.common.containers;

import java.util.AbstractList;

/**
 * LLazyIntList - pattern.
 * <br/>&nbsp;
 * LazyIntList does exactly what the name suggest: initialized mathematically on construction, and does NOT require an internal array to
 * hold elements. In other words, its cost in terms of memory is absolutely nothing :)
 * <br/>&nbsp;
 * The class is built calling one of the following static methods:
 * <br/>
 * LLazyIntList.range( start , endNotIncluded , stepSize )
 * <br/>
 * LLazyIntList.range( start , endNotIncluded )
 * <br/>
 * LLazyIntList.range( endNotIncluded )
 * <br/>&nbsp;
 */
public class LLazyIntList extends AbstractList<Integer> {

    private final int start, step, size;

    private LLazyIntList( int start, int end, int stepSize ) {
        if( stepSize <= 0 )
            throw new IllegalArgumentException( "Cannot build an integer sequence with step 0 or less-than-zero." );
        this.start = start;
        // The sign of step carries the direction, so a start above end counts down; start equal to
        // end gives size 0.
        step = start < end ? stepSize : -stepSize;
        // round up, so that a last partial step still yields an element before end
        size = ( Math.abs( end - start ) + stepSize - 1 ) / stepSize;
    }



    @Override
    public Integer get( int index ) {
        // No bounds check: an index outside 0..size-1 still returns a value on the same arithmetic
        // line.
        return start + step * index;
    }

    @Override
    public int size() {
        return size;
    }

    public static LLazyIntList range( int start, int end, int stepSize ) {
        return new LLazyIntList( start, end, stepSize );
    }

    public static LLazyIntList range( int start, int end ) {
        return new LLazyIntList( start, end, 1 );
    }

    public static LLazyIntList range( int end ) {
        return new LLazyIntList( 0, end, 1 );
    }



}
