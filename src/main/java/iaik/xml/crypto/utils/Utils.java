package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

/**
 * Utilities class.
 */
public abstract class Utils {
  /**
   * Copies the source list (if not null or empty) and eventually returns the copy.
   * The returned list is newly created and contains the same list elements than the
   * given list.
   * @param list the list to copy
   * @param elementClass the required class of the list elements
   * @return the newly created list.
   * @throws ClassCastException if listElement is not of class 'elementClass' or
   * is null, only if the given list is neither null nor empty.
   */
  public static List copyList (List list, Class elementClass) throws ClassCastException {
    // Null and empty both yield a fresh empty list, never the argument itself.
    if (list == null || list.isEmpty())
      return new ArrayList();

    // The copy is shallow: the new list holds the same element objects.
    List copy = new ArrayList(list.size());
    // add on a ListIterator inserts before the cursor and moves past it, so elements keep their
    // source order.
    ListIterator copyIt = copy.listIterator();
    for (ListIterator it=list.listIterator(); it.hasNext(); ) {
      Object listElement = it.next();
      // A null element fails with ClassCastException, not NullPointerException. The first failing
      // element aborts the copy, so no partial list is returned.
      if (listElement != null && elementClass.isInstance(listElement))
        copyIt.add(listElement);
      else
        throw new ClassCastException("List element must be of type " + elementClass.getName());
    }
    return copy;
  }

  /**
   * Copies the source list (if not null or empty) and eventually returns the copy.
   * The returned list is newly created and contains the same list elements than the
   * given list.
   * @param list the list to copy
   * @param elementClasses a non-empty Class[]
   * @return the newly created list.
   * @throws ClassCastException if listElement is not of at least one of the classes given
   * in the array 'elementClasses' or is null, only if the given list is neither null nor empty.
   */
  public static List copyList (List list, Class[] elementClasses) throws ClassCastException {
    if (list == null || list.isEmpty())
      return new ArrayList();
    List copy = new ArrayList(list.size());
    ListIterator copyIt = copy.listIterator();
    for (ListIterator it=list.listIterator(); it.hasNext(); ) {
      Object listElement = it.next();
      if (listElement != null) {
        // now check in all given classes if at least one class matches
        boolean isInstance = false;
        // Stops at the first matching class; an empty elementClasses array rejects every element.
        for (int i=0; i<elementClasses.length && ! isInstance; i++) {
          isInstance = elementClasses[i].isInstance(listElement);
        }
        if (isInstance)
          copyIt.add(listElement);
        else
          throw new ClassCastException("List element must not be of type " + listElement.getClass().getName());
      } else {
        // listElement is null
        throw new ClassCastException("List element must not be null.");
      }
    }
    return copy;
  }

  /**
   * Copies the source list (if not null or empty) and eventually returns the copy.
   * The returned list is newly created and contains the same list elements than the
   * given list.
   * @param list the list to copy
   * @param elementClass the required class of the list elements
   * @param nullAllowed whether a null list is accepted
   * @param emptyAllowed whether an empty list is accepted
   * @param name the name of the list used in exception messages
   * @return the newly created list.
   * @exception NullPointerException if list is null and null is not allowed.
   * @exception IllegalArgumentException if list is empty and empty lists are not allowed.
   * @exception ClassCastException if listElement is not of class 'elementClass' or
   * is null, only if the given list is neither null nor empty.
   */
  public static List copyList (List list, Class elementClass, String name, boolean nullAllowed, boolean emptyAllowed) {
    // Null is checked before emptiness, and each allowed case returns a new empty list. Each inner
    // if has its own else, so the outer else if pairs with list == null, as indented.
    if (list == null)
      if (! nullAllowed)
        throw new NullPointerException("List '" + name + "' must not be null.");
      else
        return new ArrayList();
    else if (list.isEmpty())
      if (! emptyAllowed)
        throw new IllegalArgumentException("List '" + name + "' must not be empty.");
      else
        return new ArrayList();
    List copy = new ArrayList(list.size());
    ListIterator copyIt = copy.listIterator();
    for (ListIterator it=list.listIterator(); it.hasNext(); ) {
      Object listElement = it.next();
      if (listElement != null && elementClass.isInstance(listElement))
        copyIt.add(listElement);
      else
        throw new ClassCastException("List '" + name + "' may only contain " +
          "elements of type '" + elementClass.getName() + "'.");
    }
    return copy;
  }

  /**
   * Copies the source list (if not null or empty) and eventually returns the copy.
   * The returned list is newly created and contains the same list elements than the
   * given list.
   * @param list the list to copy
   * @param elementClasses a non-empty Class[]
   * @param nullAllowed whether a null list is accepted
   * @param emptyAllowed whether an empty list is accepted
   * @param name the name of the list used in exception messages
   * @return the newly created list.
   * @exception NullPointerException if list is null and null is not allowed.
   * @exception IllegalArgumentException if list is empty and empty lists are not allowed.
   * @exception ClassCastException if listElement is not of at least one of the classes given in
   * the array 'elementClasses' or is null, only if the given list is neither null nor empty.
   */
  public static List copyList (List list, Class[] elementClasses, String name, boolean nullAllowed, boolean emptyAllowed) throws ClassCastException {
    if (list == null)
      if (! nullAllowed)
        throw new NullPointerException("List '" + name + "' must not be null.");
      else
        return new ArrayList();
    else if (list.isEmpty())
      if (! emptyAllowed)
        throw new IllegalArgumentException("List '" + name + "' must not be empty.");
      else
        return new ArrayList();
    List copy = new ArrayList(list.size());
    ListIterator copyIt = copy.listIterator();
    for (ListIterator it=list.listIterator(); it.hasNext(); ) {
      Object listElement = it.next();
      // A null element is rejected before any class test, with ClassCastException rather than
      // NullPointerException.
      if (listElement == null) {
        // listElement is null
        throw new ClassCastException("List element must not be null.");
      } else {
        // now check in all given classes if at least one class matches
        boolean isInstance = false;
        for (int i=0; i<elementClasses.length && ! isInstance; i++) {
          isInstance = elementClasses[i].isInstance(listElement);
        }
        if (isInstance)
          copyIt.add(listElement);
        else
          throw new ClassCastException("List element must not be of type " + listElement.getClass().getName());
      }
    }
    return copy;
  }

  /**
   * Draws each character uniformly from 36 digits and uppercase letters, using a new Random per
   * call. Length 8 gives 36^8, about 2.8 trillion, possible ids. Zero or negative length gives "".
   */
  public static String randomId(int length) {
    StringBuffer ret = new StringBuffer();
    char valid_values[] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    Random rand = new Random();
    for (int i = 0; i < length; i++) {
      int index = rand.nextInt(valid_values.length);
      ret.append(valid_values[index]);
    }
    return ret.toString();
  }
}
