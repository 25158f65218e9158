/*
 * Presents a GArray of one element type as a view of another, converting each element on demand
 * with a Converter. Length, indexed access, enumeration and iteration all read through to the
 * source, so source changes show up on the next access. The converter runs again on every access
 * rather than caching results. clone is the one eager operation: it copies converted elements into
 * a new GVector.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

import java.util.Enumeration;
import java.util.Iterator;

class ConvertingArray<FROM, TO> implements GArray<TO>
{
    public ConvertingArray(GArray<FROM> source, Converter<FROM, TO> converter)
    {
        m_source = source;
        m_converter = converter;
    }

    @Override
    public int length()
    {
        return m_source.length();
    }

    @Override
    public TO at(int index)
    {
        // Index bounds are whatever the source enforces. The converter receives the source element
        // exactly as returned.
        FROM o = m_source.at(index);
        return m_converter.convert(o);
    }

    @Override
    public Enumeration<TO> elements()
    {
        return new ConvertingEnumeration<>(m_source.elements(), m_converter);
    }

    @Override
    public GArray<TO> clone()
    {
        // Each element is converted once, so later changes to the source do not alter which
        // elements the returned vector holds.
        int count = m_source.length();
        GVector<TO> collection = new GVector<>(count);
        for (int i = 0; i < count; i++)
        {
            FROM o = m_source.at(i);
            TO no = m_converter.convert(o);
            collection.addElement(no);
        }
        return collection;
    }

    /**
     * Wraps the source enumeration and converts each element as it is taken, so it walks the
     * source's elements live.
     */
    private static class ConvertingEnumeration<FROM, TO> implements Enumeration<TO>
    {
        private Enumeration<FROM> m_sourceEnumeration;
        private Converter<FROM, TO> m_converter;

        public ConvertingEnumeration(Enumeration<FROM> sourceEnumeration, Converter<FROM, TO> converter)
        {
            m_sourceEnumeration = sourceEnumeration;
            m_converter = converter;
        }

        @Override
        public boolean hasMoreElements()
        {
            return m_sourceEnumeration.hasMoreElements();
        }

        @Override
        public TO nextElement()
        {
            FROM o = m_sourceEnumeration.nextElement();
            return m_converter.convert(o);
        }
    }

    @Override
    public Iterator<TO> iterator() {
        return new ConvertingIterator<>(m_source.iterator(), m_converter);
    }

    private static class ConvertingIterator<FROM, TO> implements Iterator<TO> {
        private Iterator<FROM> m_sourceIterator;
        private Converter<FROM, TO> m_converter;

        public ConvertingIterator(Iterator<FROM> sourceIterator, Converter<FROM, TO> converter) {
            m_sourceIterator = sourceIterator;
            m_converter = converter;
        }

        @Override
        public boolean hasNext() {
            return m_sourceIterator.hasNext();
        }

        @Override
        public TO next() {
            FROM o = m_sourceIterator.next();
            return m_converter.convert(o);
        }

        @Override
        public void remove() {
        }
    }

    private GArray<FROM> m_source;
    private Converter<FROM, TO> m_converter;
}
