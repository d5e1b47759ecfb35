package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;

/**
 * A GC root held by a thread: a local variable of a frame, a JNI local, a native stack or the thread itself.
 */
public final class ObjectReference extends Reference {
    public final int threadSerial;
    public final int frameIndex; // -1 when the root has no frame

    public ObjectReference(ObjectKind kind, long id, int threadSerial, int frameIndex) {
        super(kind, id);
        this.threadSerial = threadSerial;
        this.frameIndex = frameIndex;
    }

    public String frameText(HeapSnapshot snapshot) {
        ThreadRecord thread = snapshot.threads.get(threadSerial);
        // An unknown thread, a frame index of -1 or one out of range gives empty text.
        if (thread == null || frameIndex < 0 || frameIndex >= thread.frames.length) {
            return "";
        }
        return thread.frames[frameIndex].toString();
    }

    @Override
    public String describe(HeapSnapshot snapshot, MarkupFormatter formatter) {
        ThreadRecord thread = snapshot.threads.get(threadSerial);
        String text = kind + " in thread #" + threadSerial;
        // Without a valid frame, only the kind and thread serial are shown.
        if (thread != null && frameIndex >= 0 && frameIndex < thread.frames.length) {
            text += " at " + thread.frames[frameIndex].format(formatter);
        }
        return text;
    }
}
