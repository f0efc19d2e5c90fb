/*
 * Native library "comp", loaded by com.zaltefen.safe_speed_free.CalcWrapper.
 * Arguments are in the order SpeedometerFragment passes them.
 */
#include <jni.h>

/* speed * (reaction + activation) + speed^2 / (2 * deceleration) */
JNIEXPORT jfloat JNICALL
Java_com_zaltefen_safe_1speed_1free_CalcWrapper_calcFullBrakeWay(JNIEnv *env, jclass cls,
        jfloat speed, jfloat deceleration, jfloat reactionTime, jfloat activationTime) {
    (void) env; (void) cls;
    return speed * (reactionTime + activationTime) + speed * speed / (2.0f * deceleration);
}

/* time to stop from speed at the given deceleration */
JNIEXPORT jfloat JNICALL
Java_com_zaltefen_safe_1speed_1free_CalcWrapper_calcBT(JNIEnv *env, jclass cls,
        jfloat speed, jfloat deceleration) {
    (void) env; (void) cls;
    return speed / deceleration;
}
