package app.util2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SequenceBase {

    public static List collectToList(ElementSequence sequence) {
        List list = new ArrayList();
        Iterator iterator = sequence.iterator();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
