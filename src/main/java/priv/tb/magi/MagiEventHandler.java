/*
 * Adapts one reflected method into click, touch and item-click listeners. Each callback forwards
 * its arguments to the method on a fixed receiver and logs any failure instead of throwing, so a
 * broken handler never breaks the UI callback.
 */
package priv.tb.magi;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import java.lang.reflect.Method;

import priv.tb.magi.util.Logger;

class MagiEventHandler implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener {

    private Object recv;
    private Method proxyMethod;

    MagiEventHandler(Object receiver, Method method){
        recv = receiver;
        proxyMethod = method;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The result stays false if the call throws, including when the result cannot be cast to
        // boolean, so a failed handler leaves the touch unconsumed.
        boolean consumed = false;
        try{
            consumed = (boolean) proxyMethod.invoke(recv, v, event);
        }catch (Exception ex){
            Logger.e("touch failed", ex);
        }
        return consumed;
    }

    @Override
    public void onClick(View v) {
        try{
            proxyMethod.invoke(recv, v);
        }catch (Exception ex){
            Logger.e("click failed", ex);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try{
            // position and id are boxed for invoke, and reflection unboxes them back to the
            // handler's int and long parameters.
            proxyMethod.invoke(recv, parent, view, position, id);
        }catch (Exception ex){
            Logger.e("item click failed", ex);
        }
    }
}
