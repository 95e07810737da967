/*
 * A growable array list whose backing array, capacity and size are public fields, and HuffmanCodec
 * reads them directly. add and insertAt grow the array by growth slots when it is full. Removal
 * shifts the later elements down, and lookups compare by identity or by equals.
 */
package ralrarex.android.util;

/**
 * 可変長オブジェクト配列  
 * @param <T>
 */
public class ObjectList<T>{
    /**
     * Only indexes below size hold live elements.
     */
    public T [] elements;
    public int capacity;
    public int size;
    /** 成長量 */
    public int growth = 2;

    /**
     * 配列の先頭の要素の取得
     * @return 先頭の要素のオブジェクト
     */
    public T first() {
        return elements[0] ;
    }

    /**
     * 引数の位置の要素の取得
     * @return　要素のオブジェクト
     */
    public T get(int index) {
        return elements[index] ;
    }

    /**
     * 要素の追加
     * @param obj 追加を行う要素
     */
    public void add(T obj) {
        // The array grows by a fixed amount, so with growth 2 the capacities go 2, 4, 6 and so on.
        // When the array is null and capacity is 0, a new one is made without copying.
        if (size + 1 > capacity){
            // The backing array is really an Object[]; HuffmanCodec reads entries through the raw
            // type and casts each one.
            T [] temp = (T [])new Object[capacity + growth];
            if (capacity > 0){
                System.arraycopy(elements, 0, temp, 0, capacity);
            }
            elements = temp ;
            capacity = elements.length;
        }
        elements[size] = obj;
        size++;
    }

    /**
     * 要素の挿入
     * @param obj　挿入する要素
     * @param index　挿入する配列の位置
     */
    public void insertAt(T obj, int index) {
        if (size + 1 > capacity) {
            T [] temp = (T [])new Object[capacity + growth];
            if (capacity > 0) {
                System.arraycopy(elements, 0, temp, 0, capacity);
            }
            elements = temp;
            capacity = elements.length;
        }
        // Shifting starts from the end so that no element is overwritten before it moves. An index
        // equal to size appends.
        for (int i = size - 1; i >= index; i--) {
            elements[i + 1] = elements[i];
        }
        elements[index] = obj;
        size++;
    }

    /**
     * 配列の最後の要素の取得
     * @return 要素のオブジェクト
     */
    public T last() {
        return elements[size - 1] ;
    }

    /**
     * 要素の削除
     * @param index 削除する配列の位置
     */
    public void removeAt(int index) {
        // Later elements move down one slot and size drops by one.
        elements[index] = null ;
        for (int i = index + 1; i < size; i++) {
            elements[i - 1] = elements[i];
        }
        size--;
    }

    /**
     * 追加操作
     * @param element 追加する要素
     */
    public void append(T element) {
        add(element);
    }


    /**
     * Overwrites the slot without changing size; HuffmanCodec uses this to put the new root in
     * place of the single leaf.
     */
    public void setAt(T obj, int index){
        elements[index] = obj;
    }


    /**
     * 初期化
     */
    public void clear() {
        // Drops the backing array entirely, so the next add allocates a fresh array of growth
        // slots.
        if (elements != null) {
            for (int i = 0; i < elements.length; i++) {
                elements[i] = null;
            }
            elements = null;
        }
        size = 0;
        capacity = 0;
    }

    /**
     * 要素の所有(判定)
     * @param obj 判定する要素
     */
    public boolean contains(T obj) {
        boolean exists = false;
        for (int i = 0; i < size; i++) {
            // An identity match is tried first and then equals, so a null argument matches only a
            // null element.
            if ((elements[i] == obj) || ((obj != null) && (obj.equals(elements[i])))) {
                exists = true;
                break;
            }
        }

        return exists ;
    }

    /**
     * 配列の位置の特定  
     * @param obj 検索する要素
     * @return 特定された配列の位置
     */
    public int indexOf(T obj) {
        int index = -1;
        for (int i = 0; i < size; i++){
            if ((elements[i] == obj) || ((obj != null) && (obj.equals(elements[i])))) {
                index = i;
                break;
            }
        }
        return index ;
    }

    /**
     * リストのリセット
     */
    public void reset(){
        // Unlike clear, this keeps the array and its capacity, so later adds overwrite the old
        // slots.
        size = 0;
    }

    /**
     * リストの要素数を取得
     * @return 要素数
     */
    public int count(){
        return size ;
    }


    /**
     * 要素の削除
     * @param element　削除する要素
     */
    public boolean remove(T element) {
        // Removes only the first match that indexOf finds, and returns false when there is none.
        boolean isRemove = true;
        int index = indexOf(element);
        if (index == -1){
            isRemove= false;
        } else {
            removeAt(index);
        }
        return isRemove ;
    }

    /**
     * サイズのString
     * @return サイズのString
     */
    @Override
    public String toString() {
        return super.toString() + ":size=" + size;
    }

}
