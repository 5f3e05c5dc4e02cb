package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;

/**
 * Base of the node iterators: looks one node ahead.
 */
public abstract class NodeIterator implements Iterator {

  private Node next_;

  /**
   * Once advance returns null it is never called again.
   */
  private boolean done_;

  /** @return the next node, or null at the end */
  protected abstract Node advance();

  public boolean hasNext() {
    // hasNext may call advance, so subclass state moves on as soon as hasNext is called.
    if (next_ == null && !done_) {
      next_ = advance();
      done_ = next_ == null;
    }
    return next_ != null;
  }

  public Object next() {
    if (!hasNext())
      throw new NoSuchElementException();
    Node node = next_;
    next_ = null;
    return node;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
