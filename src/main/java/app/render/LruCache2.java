/*
 * String-keyed cache that evicts the least recently used entry once it already holds capacity
 * entries. A HashMap finds each Node, and a doubly linked list orders the nodes from head, the
 * oldest use, to tail, the newest; get and put move the touched node to the tail, and put evicts
 * from the head. Task values are cancelled when evicted or removed, but only eviction reports the
 * value to the RemovalListener. Every method that touches the list or map is synchronized on the
 * cache.
 */
package app.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LruCache2 {

    public Node head;
    public Node tail;
    public HashMap map;
    public int capacity;
    public RemovalListener listener;

    public LruCache2(int capacity) {
        this.capacity = capacity;
        map = new HashMap();
    }

    synchronized public void append(Node node) {
        if(head == null) {
            head = node;
        }else {
            tail.next = node;
            node.prev = tail;
            node.next = null;
        }

        tail = node;
    }

    synchronized public void clear() {
        ArrayList<Node> list =  new ArrayList<>();

        // Values are copied out first because remove changes the map, and removing while iterating
        // its entry set would throw ConcurrentModificationException.
        for(Object e : map.entrySet()) {
            Map.Entry<String, Node> entry = (Map.Entry<String, Node>)e;

            list.add(entry.getValue());
        }

        for(Node node : list) {
            remove(node.key);
        }
    }

    synchronized public Object get(String key) {
        Node node = (Node) map.get(key);

        if(node == null) {
            return null;
        }

        touch(node);

        return node.value;
    }

    synchronized public void put(String key, Object val) {
        Node node = (Node) map.get(key);

        if(node == null) {
            // Evicts before inserting: with capacity 2 holding a then b, putting c unlinks a at
            // the head and drops it from the map, leaving b, c.
            if(map.size() >= capacity) {
                Node eldest = head;
                String eldestKey = unlink(eldest);
                eldest = (Node) map.remove(eldestKey);

                if(eldest.value instanceof Task) {
                    ((Task)eldest.value).cancel();
                }

                if(listener != null) {
                    listener.onRemoval(eldest.value);
                }
            }

            Node newNode = new Node(key, val);
            append(newNode);
            map.put(key, newNode);
        } else {
            node.value = val;
            touch(node);
        }
    }

    synchronized public void touch(Node node) {
        // The tail already marks the newest use, so relinking is skipped.
        if(tail == node) {
            return;
        }

        unlink(node);
        append(node);
    }

    synchronized public void remove(String key) {
        Node node = (Node) map.get(key);

        if(node.value instanceof Task) {
            ((Task)node.value).cancel();
        }

        unlink(node);
        map.remove(key);
    }

    /**
     * Returns the node's key so put can delete the matching map entry after unlinking.
     */
    synchronized public String unlink(Node node) {
        if(head == node && tail == node) {
            head = tail = null;
        }else if(head == node) {
            head = head.next;
            head.prev = null;
        }else if(tail == node) {
            tail = tail.prev;
            tail.next = null;
        }else {
            node.prev.next = node.next;
            node.next.prev = node.prev;
        }

        return node.key;
    }

    public void setRemovalListener(RemovalListener listener) {
        this.listener = listener;
    }

    public interface RemovalListener {
        void onRemoval(Object val);
    }

    public class Node {
        public Node prev;
        public Node next;
        public String key;
        public Object value;

        public Node(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }
}
