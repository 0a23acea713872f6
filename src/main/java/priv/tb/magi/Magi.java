/*
 * Annotation-driven wiring for activities, fragments and plain objects. The constructor collects
 * MethodInject methods from the subclass hierarchy, keyed by id. injectAct and injectFragment
 * apply the class-level UIInject layout and then call inject. inject binds each listed click,
 * touch or item-click event to a handler and fills ViewInject fields with views. It also fills
 * WorkerInject fields with workers from the shared TaskManager, and injectWorkers does only that
 * last step. Field injection walks only the classes in the target's hierarchy that implement
 * Injection.
 */
package priv.tb.magi;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import priv.tb.magi.task.ReflectProcess;
import priv.tb.magi.task.TaskCallback;
import priv.tb.magi.task.TaskManager;
import priv.tb.magi.task.TaskWorker;
import priv.tb.magi.util.Logger;
import priv.tb.magi.util.ObjUtils;

public class Magi {

    /**
     * Each entry maps a MethodInject id to its method; workers whose annotation gives a methodId
     * call these on this Magi instance rather than on the target.
     */
    private SparseArray<Method> methods;
    /**
     * A single manager creates every worker this instance injects, through either inject or
     * injectWorkers.
     */
    protected TaskManager manager = new TaskManager();

    public Magi(){
        // getClass() here returns the runtime subclass, so its annotated methods are registered
        // before any inject call can look them up.
        injectMethods();
    }

    private void injectMethods(){
        methods = new SparseArray<>();
        Class<?> klass = getClass();
        // The walk climbs from the concrete subclass and stops before Magi, so methods declared on
        // Magi itself are never registered.
        while (klass != null && klass != Magi.class){
            Method[] declared = klass.getDeclaredMethods();
            for (Method m : declared){
                MethodInject inject = m.getAnnotation(MethodInject.class);
                // Subclasses are visited before their superclasses, so when two methods share an
                // id, the one lowest in the hierarchy is kept.
                if (inject != null && methods.get(inject.value()) == null){
                    // Making the method accessible here lets private annotated methods be invoked
                    // later through ReflectProcess.
                    m.setAccessible(true);
                    methods.append(inject.value(), m);
                }
            }
            klass = klass.getSuperclass();
        }
    }

    public TaskManager getTaskManager(){
        return manager;
    }

    /**
     * Used only for log text; for example, "onTap" with View and MotionEvent gives
     * "onTap(android.view.View,android.view.MotionEvent)".
     */
    private static String methodStr(String name, Class<?>... params){
        StringBuilder sb = new StringBuilder(name);
        sb.append('(');
        if (params.length > 0){
            for (int i = 0 ; i < params.length ; i ++){
                sb.append(params[i].getName()).append(',');
            }
            // Drops the trailing comma; with no params this step is skipped, so the result is
            // "name()".
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * ui is null when the target class has no UIInject, and then only field injection runs; a null
     * view skips ViewInject fields.
     */
    private void inject(UIInject ui, Object tag, View view){
        // Views are cached by id for the whole call, so event wiring and ViewInject fields look up
        // each id only once.
        SparseArray<View> views = new SparseArray<>();
        Class<?> klass = tag.getClass();
        if (ui != null){
           // The event type selects the listener kind: 0 is click, 1 is touch and 2 is item click;
           // any other value is logged.
           for (UIEvent event : ui.events()){
               String name = event.handler();
               switch (event.type()){
                   // click
                   case 0: {
                       View.OnClickListener click;
                       // An empty handler name requires the target itself to implement the
                       // listener; otherwise the break leaves this event unbound.
                       if (name.isEmpty()){
                           if (tag instanceof View.OnClickListener){
                               click = (View.OnClickListener) tag;
                           }else {
                               Logger.e("Your need appoint a click method!");
                               // The break exits only the switch, so the remaining events are
                               // still processed.
                               break;
                           }
                       }else {
                           // A named handler must be found on the target's class with a single
                           // View parameter; if it is missing, the event is logged and skipped.
                           Method method = ObjUtils.findMethod(klass, name, View.class);
                           if (method == null){
                               Logger.e(String.format("can't find method(%s) in %s",
                                       methodStr(name, View.class), klass.getName()));
                               break;
                           }
                           // One handler instance serves every view id listed in this event.
                           click = new MagiEventHandler(tag, method);
                       }
                       for (int id : event.views()){
                           View v = views.get(id);
                           if (v == null){
                               v = view.findViewById(id);
                               views.put(id, v);
                           }
                           v.setOnClickListener(click);
                       }
                       break;
                   }
                   // touch
                   case 1: {
                       View.OnTouchListener touch;
                       if (name.isEmpty()){
                           if (tag instanceof View.OnTouchListener){
                               touch = (View.OnTouchListener) tag;
                           }else {
                               Logger.e("Your need appoint a touch method!");
                               break;
                           }
                       }else {
                           // A touch handler takes (View, MotionEvent), and its boolean result
                           // becomes the listener's return value.
                           Method method = ObjUtils.findMethod(klass, name, View.class, MotionEvent.class);
                           if (method == null){
                               Logger.e(String.format("can't find method(%s) in %s",
                                       methodStr(name, View.class, MotionEvent.class), klass.getName()));
                               break;
                           }
                           touch = new MagiEventHandler(tag, method);
                       }
                       for (int id : event.views()){
                           View v = views.get(id);
                           if (v == null){
                               v = view.findViewById(id);
                               views.put(id, v);
                           }
                           v.setOnTouchListener(touch);
                       }
                       break;
                   }
                   // item click
                   case 2: {
                       AdapterView.OnItemClickListener itemClick;
                       if (name.isEmpty()){
                           if (tag instanceof AdapterView.OnItemClickListener){
                               itemClick = (AdapterView.OnItemClickListener) tag;
                           }else {
                               Logger.e("Your need appoint a itemClick method!");
                               break;
                           }
                       }else {
                           // An item-click handler must match the AdapterView listener signature
                           // of (AdapterView, View, int, long).
                           Method method = ObjUtils.findMethod(klass, name, AdapterView.class, View.class, int.class, long.class);
                           if (method == null){
                               Logger.e(String.format("can't find method(%s) in %s",
                                       methodStr(name, AdapterView.class, View.class, int.class, long.class), klass.getName()));
                               break;
                           }
                           itemClick = new MagiEventHandler(tag, method);
                       }
                       for (int id : event.views()){
                           View v = views.get(id);
                           if (v == null){
                               v = view.findViewById(id);
                               views.put(id, v);
                           }
                           // Listed ids whose view is not an AdapterView are passed over without a
                           // log message.
                           if (v instanceof AdapterView){
                               ((AdapterView<?>)v).setOnItemClickListener(itemClick);
                           }
                       }
                       break;
                   }
                   default:
                       Logger.e("Bad event type");
               }
           }
        }

        // A target that implements TaskCallback receives the callbacks of every worker created
        // below; otherwise workers get a null callback.
        TaskCallback callback;
        if (tag instanceof TaskCallback){
            callback = (TaskCallback) tag;
        }else {
            callback = null;
        }

        // Injection is checked per class, so the walk stops at the first ancestor that does not
        // implement it, and fields above that point are never injected.
        while (klass != null && Injection.class.isAssignableFrom(klass)){
            Field[] fields = klass.getDeclaredFields();
            for (Field field : fields){
                ViewInject vi;
                // When view is null, a ViewInject field falls through to the WorkerInject check
                // and so is left unset.
                if (view != null && (vi = field.getAnnotation(ViewInject.class)) != null){
                    field.setAccessible(true);
                    View v = views.get(vi.value());
                    if (v == null){
                        v = view.findViewById(vi.value());
                        views.put(vi.value(), v);
                    }
                    try{
                        field.set(tag, v);
                    }catch (Exception ex){
                        Logger.e("can't set view for field:" + field.getName(), ex);
                    }
                }else {
                    WorkerInject wi = field.getAnnotation(WorkerInject.class);
                    if (wi != null){
                        Method method;
                        // methodId -1 means the method is looked up by name on the target
                        if (wi.methodId() != -1){
                            method = methods.get(wi.methodId());
                        }else {
                            // The name lookup uses the class currently being walked, so a method
                            // declared in a subclass is not seen from an ancestor's field.
                            method = ObjUtils.findMethod(klass, wi.methodName(), wi.methodParams());
                        }
                        if (method == null){
                            Logger.e("can't reflect for worker:" + field.getName());
                            continue;
                        }
                        // The receiver matches where the method came from: the target for a name
                        // lookup, or this Magi for a registered id.
                        ReflectProcess process = new ReflectProcess(wi.methodId() == -1 ? tag : this, method);
                        TaskWorker<?> worker = manager.newWorker(wi.id(), process, callback, wi.type());
                        field.setAccessible(true);
                        try{
                            field.set(tag, worker);
                        }catch (Exception ex){
                            Logger.e("can't set worker for field:" + field.getName(), ex);
                        }
                    }
                }
            }
            klass = klass.getSuperclass();
        }
    }

    /**
     * setContentView runs before inject so that lookups on the decor view find the layout's views.
     */
    public void injectAct(Activity act){
        Class<?> klass = act.getClass();
        UIInject ui = klass.getAnnotation(UIInject.class);
        if (ui != null){
            act.setContentView(ui.layout());
        }
        inject(ui, act, act.getWindow().getDecorView());
    }

    /**
     * Returns the inflated view, or null when the fragment class has no UIInject.
     */
    public View injectFragment(Fragment fragment){
        UIInject ui = fragment.getClass().getAnnotation(UIInject.class);
        View contentView = null;
        if (ui != null){
            ViewGroup container = null;
            // the fragment's container is only reachable through its private field
            try{
                // The container is read from a private support-library field; if that fails,
                // inflation proceeds with a null container.
                Field field = Fragment.class.getDeclaredField("mContainer");
                field.setAccessible(true);
                container = (ViewGroup) field.get(fragment);
            }catch (Throwable th){
                Logger.e("get mContainer field from fragment faild", th);
            }
            LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
            // With attachToRoot false, the container only supplies layout params for the root; a
            // null container means those params are dropped.
            contentView = inflater.inflate(ui.layout(), container, false);
        }
        inject(ui, fragment, contentView);
        return contentView;
    }

    /**
     * Performs the same worker injection as inject, with no view or event handling, for any object
     * whose class implements Injection.
     */
    public void injectWorkers(Object target){
        TaskCallback callback;
        if (target instanceof TaskCallback){
            callback = (TaskCallback) target;
        }else {
            callback = null;
        }

        Class<?> klass = target.getClass();
        while (klass != null && Injection.class.isAssignableFrom(klass)){
            Field[] fields = klass.getDeclaredFields();
            for (Field field : fields){
                WorkerInject wi = field.getAnnotation(WorkerInject.class);
                if (wi != null){
                    Method method;
                    if (wi.methodId() != -1){
                        method = methods.get(wi.methodId());
                    }else {
                        method = ObjUtils.findMethod(klass, wi.methodName(), wi.methodParams());
                    }
                    if (method == null){
                        Logger.e("can't reflect for worker:" + field.getName());
                        continue;
                    }
                    // As in inject, name-resolved methods run on the target and id-resolved
                    // methods run on this Magi.
                    ReflectProcess process = new ReflectProcess(wi.methodId() == -1 ? target : this, method);
                    TaskWorker<?> worker = manager.newWorker(wi.id(), process, callback, wi.type());
                    field.setAccessible(true);
                    try{
                        field.set(target, worker);
                    }catch (Exception ex){
                        Logger.e("can't set worker for field:" + field.getName(), ex);
                    }
                }
            }
            klass = klass.getSuperclass();
        }
    }
}
