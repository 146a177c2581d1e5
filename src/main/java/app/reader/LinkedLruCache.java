/*
 * Caches values by String key in least-recently-used order: a HashMap finds each Node, and a
 * doubly linked list runs from head, the least recently used, to tail, the most recent. get and
 * put move the touched node to the tail. A put of a new key when the map already holds maxSize
 * entries first evicts the head. Eviction and remove call release on Recyclable values, and
 * eviction alone also reports the value to the listener. All methods except setEvictionListener
 * are synchronized on the cache.
 */
package app.reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class LinkedLruCache {
	public Node head;
	public Node tail;
	public int maxSize;
	public HashMap map;
	public EvictionListener evictionListener;
	
	public class Node{
		public String key;
		public Object value;
		public Node prev;
		public Node next;
		
		public Node(String key,Object value){
			this.key = key;
			this.value = value;
		}
	}
	
	public static interface EvictionListener{
		void onEvicted(Object obj);
	}

	public LinkedLruCache (int maxSize){
	  this.maxSize = maxSize;
	  map = new HashMap();
	}
	
	public synchronized void append(Node node){
		if (head == null) {
			head = node;
		}else{
			tail.next = node;
			node.prev = tail;
			node.next = null;
		}
		tail = node;
	}
	
  public synchronized void removeAll()
  {
    ArrayList values = new ArrayList();
    // Nodes are copied out first because remove deletes from the map, which would break iterating
    // its entry set directly.
    for (Iterator iter = map.entrySet().iterator(); iter
        .hasNext();)
    {
      java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();
      Node node = (Node)entry.getValue();
      values.add(node);
    }
    for (Iterator iter = values.iterator(); iter.hasNext();)
    {
      Node node = (Node)iter.next();
      remove(node.key);
    }
  }

	public synchronized Object get(String key){
		Node node = (Node) map.get(key);
		if (node == null) {
      return null;
    }
		moveToTail(node);
		return node.value;
	}
	
	public synchronized void put(String key, Object value){
		Node node = (Node) map.get(key);
		if (node == null) {
			// Example with maxSize 2: put a, put b, get a, then put c finds 2 entries, unlinks
			// head b and inserts c at the tail.
			if (map.size() >= maxSize) {
				String keyToRemove = unlink(head);
				node = (Node) map.remove(keyToRemove);
				if (node.value instanceof Recyclable) {
					((Recyclable)node.value).release();
				}
				if (evictionListener != null) {
					evictionListener.onEvicted(node.value);
				}
			}
			node = new Node(key, value);
			append(node);
			map.put(key, node);
		}else{
			node.value = value;
			moveToTail(node);
		}
	}
	
	public synchronized void moveToTail(Node node){
	  if (tail == node) {
      return;
    }
		unlink(node);
		append(node);
	}
	
	public synchronized void remove(String key){
		Node node = (Node) map.get(key);
		if (node.value instanceof Recyclable) {
			((Recyclable)node.value).release();
		}
		unlink(node);
		map.remove(key);
	}
	
	public synchronized String unlink(Node node){
	  if (head == node && tail == node)
    {
      head = null;
      tail = null;
    }else if (head == node)
    {
      head = head.next;
      head.prev = null;
    }else if (tail == node)
    {
      tail = tail.prev;
      tail.next = null;
    }else{
	    Node prev = node.prev;
	    prev.next = node.next;
	    node.next.prev = prev;
	  }
	  return node.key;
	}

	public void setEvictionListener(EvictionListener evictionListener) {
		this.evictionListener = evictionListener;
	}

}
