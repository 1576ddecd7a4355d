package t8;

import kotlin.coroutines.Continuation;

public interface l_2 {

    Object b(Continuation continuation);

    Object c();
}
