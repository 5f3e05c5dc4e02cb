package iaik.xml.crypto.utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.NodeList;

/**
 * Iterators over DOM nodes.
 */
public abstract class Nodes {

  /**
   * An iterator without nodes.
   */
  public static final Iterator EMPTY_ITERATOR = Collections.EMPTY_LIST.iterator();

  /**
   * Returns an iterator over the nodes of the list.
   *
   * @param list the node list
   * @return the iterator
   */
  public static Iterator iterator(final NodeList list) {
    return new Iterator() {
      private int index_;

      public boolean hasNext() {
        // The length is read on every call, so a live NodeList that changes during iteration is
        // followed as it stands.
        return index_ < list.getLength();
      }

      public Object next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return list.item(index_++);
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }
}
