package in2test.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list that keeps the insertion order and ignores an item added again (the same object, or the
 * same key when given one), so indexes stay stable while items are added.
 */
public class SetList
   {
   private final List<Object> items = new ArrayList<>();
   private final Set<Object> keys = new HashSet<>();

   public void add(Object o)
      {
      add(o, o);
      }

   public void add(Object o, Object key)
      {
      if (keys.add(key))
         items.add(o);
      }

   public Object get(int i)
      {
      return items.get(i);
      }

   public int size()
      {
      return items.size();
      }
   }
