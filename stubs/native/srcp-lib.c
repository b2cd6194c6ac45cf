/*
 * Stand-in for the device's native protocol library srcp-lib, which is not served here. It
 * implements the native methods of DeviceCommunication, DeviceCommunicationWrapper and
 * ComponentControlJniJava with a plain framing: a command travels as its UTF-8 bytes after a
 * 2-byte big-endian length. Received data may hold several frames or part of one; a partial
 * frame is kept until the rest arrives.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    unsigned char *bytes;
    size_t length;
} Buffer;

typedef struct {
    int id;
    jobject listener;
    Buffer pending;
} Device;

typedef struct {
    int id;
    int device;
    jobject transport;
} Channel;

static Device *devices;
static int deviceCount;
static Channel *channels;
static int channelCount;
static int nextId = 1;
/* Commands the devices have sent, in first-seen order. */
static Buffer *commands;
static int commandCount;

/* DeviceCommunicationWrapper's single connection. */
static jobject writer;
static jobject receiver;
static jmethodID writeMethod;
static jmethodID receiveMethod;
static Buffer wrapperPending;

static void append(Buffer *buffer, const jbyte *bytes, size_t length) {
    buffer->bytes = realloc(buffer->bytes, buffer->length + length);
    memcpy(buffer->bytes + buffer->length, bytes, length);
    buffer->length += length;
}

/* Takes the first complete frame's command out of buffer; returns 0 if there is none yet. */
static int nextCommand(Buffer *buffer, Buffer *command) {
    if (buffer->length < 2) return 0;
    size_t length = ((size_t) buffer->bytes[0] << 8) | buffer->bytes[1];
    if (buffer->length < length + 2) return 0;
    command->bytes = malloc(length + 1);
    command->length = length;
    memcpy(command->bytes, buffer->bytes + 2, length);
    buffer->length -= length + 2;
    memmove(buffer->bytes, buffer->bytes + length + 2, buffer->length);
    return 1;
}

static jstring decode(JNIEnv *env, const Buffer *command) {
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) command->length);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) command->length, (const jbyte *) command->bytes);
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID constructor = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, stringClass, constructor, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* The command's frame, or NULL with an IllegalArgumentException if it does not fit in one. */
static jbyteArray frame(JNIEnv *env, jstring command) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray utf8 = (*env)->CallObjectMethod(env, command, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (utf8 == NULL) return NULL;
    jsize length = (*env)->GetArrayLength(env, utf8);
    if (length > 0xFFFF) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "command too long for one frame");
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, length + 2);
    jbyte header[2] = {(jbyte) (length >> 8), (jbyte) (length & 0xFF)};
    (*env)->SetByteArrayRegion(env, result, 0, 2, header);
    jbyte *bytes = (*env)->GetByteArrayElements(env, utf8, NULL);
    (*env)->SetByteArrayRegion(env, result, 2, length, bytes);
    (*env)->ReleaseByteArrayElements(env, utf8, bytes, JNI_ABORT);
    return result;
}

static void appendData(JNIEnv *env, Buffer *buffer, jbyteArray data, jsize length) {
    jsize available = (*env)->GetArrayLength(env, data);
    if (length > available) length = available;
    if (length <= 0) return;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    append(buffer, bytes, (size_t) length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

static Device *findDevice(int id) {
    for (int i = 0; i < deviceCount; i++) {
        if (devices[i].id == id) return &devices[i];
    }
    return NULL;
}

static void rememberCommand(const Buffer *command) {
    for (int i = 0; i < commandCount; i++) {
        if (commands[i].length == command->length && memcmp(commands[i].bytes, command->bytes, command->length) == 0) return;
    }
    commands = realloc(commands, sizeof(Buffer) * (commandCount + 1));
    commands[commandCount].bytes = malloc(command->length + 1);
    memcpy(commands[commandCount].bytes, command->bytes, command->length);
    commands[commandCount].length = command->length;
    commandCount++;
}

static void removeChannel(JNIEnv *env, int index) {
    (*env)->DeleteGlobalRef(env, channels[index].transport);
    channels[index] = channels[--channelCount];
}

static void removeDevice(JNIEnv *env, int index) {
    for (int i = channelCount - 1; i >= 0; i--) {
        if (channels[i].device == devices[index].id) removeChannel(env, i);
    }
    if (devices[index].listener != NULL) (*env)->DeleteGlobalRef(env, devices[index].listener);
    free(devices[index].pending.bytes);
    devices[index] = devices[--deviceCount];
}

static jint reset(JNIEnv *env) {
    while (deviceCount > 0) removeDevice(env, deviceCount - 1);
    while (channelCount > 0) removeChannel(env, channelCount - 1);
    for (int i = 0; i < commandCount; i++) free(commands[i].bytes);
    commandCount = 0;
    if (writer != NULL) (*env)->DeleteGlobalRef(env, writer);
    if (receiver != NULL) (*env)->DeleteGlobalRef(env, receiver);
    writer = receiver = NULL;
    wrapperPending.length = 0;
    return 0;
}

/* ComponentControlJniJava */

JNIEXPORT jint JNICALL Java_com_lordetro_devicecommunication_ComponentControlJniJava_init(JNIEnv *env, jclass cls) {
    return reset(env);
}

JNIEXPORT jint JNICALL Java_com_lordetro_devicecommunication_ComponentControlJniJava_dispose(JNIEnv *env, jclass cls) {
    return reset(env);
}

/* DeviceCommunication */

JNIEXPORT jint JNICALL Java_com_lordetro_devicecommunication_DeviceCommunication_pepareNewDevice(JNIEnv *env, jclass cls) {
    devices = realloc(devices, sizeof(Device) * (deviceCount + 1));
    Device *device = &devices[deviceCount++];
    device->id = nextId++;
    device->listener = NULL;
    device->pending.bytes = NULL;
    device->pending.length = 0;
    return device->id;
}

JNIEXPORT void JNICALL Java_com_lordetro_devicecommunication_DeviceCommunication_abandonDevice(JNIEnv *env, jclass cls, jint deviceID) {
    Device *device = findDevice(deviceID);
    if (device != NULL) removeDevice(env, (int) (device - devices));
}

JNIEXPORT jint JNICALL Java_com_lordetro_devicecommunication_DeviceCommunication_openChannel(JNIEnv *env, jclass cls, jint deviceID, jstring channelName, jobject transportAdapter) {
    if (findDevice(deviceID) == NULL) return -1;
    channels = realloc(channels, sizeof(Channel) * (channelCount + 1));
    Channel *channel = &channels[channelCount++];
    channel->id = nextId++;
    channel->device = deviceID;
    channel->transport = (*env)->NewGlobalRef(env, transportAdapter);
    return channel->id;
}

JNIEXPORT void JNICALL Java_com_lordetro_devicecommunication_DeviceCommunication_closeChannel(JNIEnv *env, jclass cls, jint deviceID, jint channelID) {
    for (int i = 0; i < channelCount; i++) {
        if (channels[i].id == channelID && channels[i].device == deviceID) {
            removeChannel(env, i);
            return;
        }
    }
}

JNIEXPORT void JNICALL Java_com_lordetro_devicecommunication_DeviceCommunication_registerCommandListener(JNIEnv *env, jclass cls, jint deviceID, jobject commandListener) {
    Device *device = findDevice(deviceID);
    if (device == NULL) return;
    if (device->listener != NULL) (*env)->DeleteGlobalRef(env, device->listener);
    device->listener = commandListener == NULL ? NULL : (*env)->NewGlobalRef(env, commandListener);
}

/* Gives each complete command to the device's listener; returns how many it gave. */
JNIEXPORT jint JNICALL Java_com_lordetro_devicecommunication_DeviceCommunication_handleData(JNIEnv *env, jclass cls, jbyteArray data, jint deviceID) {
    Device *device = findDevice(deviceID);
    if (device == NULL) return 0;
    appendData(env, &device->pending, data, (*env)->GetArrayLength(env, data));
    jint given = 0;
    Buffer command;
    /* The device is looked up again after each call: a listener may change the devices. */
    while ((device = findDevice(deviceID)) != NULL && nextCommand(&device->pending, &command)) {
        rememberCommand(&command);
        jobject listener = device->listener;
        if (listener != NULL) {
            jmethodID onCommandReceived = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onCommandReceived", "(Ljava/lang/String;)V");
            jstring text = decode(env, &command);
            (*env)->CallVoidMethod(env, listener, onCommandReceived, text);
            (*env)->DeleteLocalRef(env, text);
            given++;
        }
        free(command.bytes);
        if ((*env)->ExceptionCheck(env)) break;
    }
    return given;
}

/* Hands the command's frame to every open channel; returns the frame's length. */
JNIEXPORT jint JNICALL Java_com_lordetro_devicecommunication_DeviceCommunication_sendCommand(JNIEnv *env, jclass cls, jstring componentName) {
    jbyteArray bytes = frame(env, componentName);
    if (bytes == NULL) return -1;
    for (int i = 0; i < channelCount && !(*env)->ExceptionCheck(env); i++) {
        jobject transport = channels[i].transport;
        jmethodID onSendBytes = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, transport), "onSendBytes", "([B)V");
        (*env)->CallVoidMethod(env, transport, onSendBytes, bytes);
    }
    return (*env)->GetArrayLength(env, bytes);
}

JNIEXPORT jstring JNICALL Java_com_lordetro_devicecommunication_DeviceCommunication_getSupportedCommands(JNIEnv *env, jclass cls) {
    Buffer joined = {NULL, 0};
    for (int i = 0; i < commandCount; i++) {
        if (i > 0) append(&joined, (const jbyte *) ",", 1);
        append(&joined, (const jbyte *) commands[i].bytes, commands[i].length);
    }
    jstring result = decode(env, &joined);
    free(joined.bytes);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_lordetro_devicecommunication_DeviceCommunication_getCommand(JNIEnv *env, jclass cls, jint position) {
    if (position < 0 || position >= commandCount) return NULL;
    return decode(env, &commands[position]);
}

/* DeviceCommunicationWrapper */

JNIEXPORT jstring JNICALL Java_com_lordetro_devicecommunication_DeviceCommunicationWrapper_stringFromJNI(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "srcp-lib");
}

/* Keeps both objects and resolves DeviceCommunicationListener's methods on them. */
JNIEXPORT void JNICALL Java_com_lordetro_devicecommunication_DeviceCommunicationWrapper_initConnection(JNIEnv *env, jclass cls, jobject deviceCommunicationWriter, jobject deviceCommunicationReceiver) {
    if (writer != NULL) (*env)->DeleteGlobalRef(env, writer);
    if (receiver != NULL) (*env)->DeleteGlobalRef(env, receiver);
    writer = receiver = NULL;
    wrapperPending.length = 0;
    writeMethod = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, deviceCommunicationWriter), "handleDataToWrite", "([BI)V");
    if (writeMethod == NULL) return;
    receiveMethod = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, deviceCommunicationReceiver), "handleReceivedCommand", "(Ljava/lang/String;)V");
    if (receiveMethod == NULL) return;
    writer = (*env)->NewGlobalRef(env, deviceCommunicationWriter);
    receiver = (*env)->NewGlobalRef(env, deviceCommunicationReceiver);
}

/* Frames the command and calls handleDataToWrite(frame, length); returns the length. */
JNIEXPORT jint JNICALL Java_com_lordetro_devicecommunication_DeviceCommunicationWrapper_sendCommand(JNIEnv *env, jclass cls, jstring command) {
    if (writer == NULL) return -1;
    jbyteArray bytes = frame(env, command);
    if (bytes == NULL) return -1;
    jint length = (*env)->GetArrayLength(env, bytes);
    (*env)->CallVoidMethod(env, writer, writeMethod, bytes, length);
    return length;
}

/* Reads the first length bytes of data; returns how many commands it handed on. */
JNIEXPORT jint JNICALL Java_com_lordetro_devicecommunication_DeviceCommunicationWrapper_handleData(JNIEnv *env, jclass cls, jbyteArray data, jint length) {
    if (receiver == NULL) return 0;
    appendData(env, &wrapperPending, data, length);
    jint given = 0;
    Buffer command;
    while (receiver != NULL && nextCommand(&wrapperPending, &command)) {
        jstring text = decode(env, &command);
        (*env)->CallVoidMethod(env, receiver, receiveMethod, text);
        (*env)->DeleteLocalRef(env, text);
        free(command.bytes);
        given++;
        if ((*env)->ExceptionCheck(env)) break;
    }
    return given;
}
