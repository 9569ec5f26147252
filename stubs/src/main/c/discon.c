/*
 * Stand-in for the external DISCON controller library that dllWrapper loads through JNA as
 * "DISCON.dll". It is not a real turbine controller: it answers each call with a simple torque
 * law and hands the measured blade pitches back as pitch demands.
 */

/* Gain of the torque law: torque demand = K * (generator speed)^2, in Nm per (rad/s)^2. */
#define K 0.1f

void DISCON(float *avrSWAP, int *aviFAIL, const char *accINFILE, const char *avcOUTNAME,
            const char *avcMSG)
{
    aviFAIL[0] = 0;
    /* Final call: no new demands. */
    if (avrSWAP[0] == -1.0f) {
        return;
    }
    /* A negative generator speed is outside what this law handles: report failure. */
    if (avrSWAP[19] < 0.0f) {
        aviFAIL[0] = -1;
        return;
    }
    avrSWAP[46] = K * avrSWAP[19] * avrSWAP[19];
    avrSWAP[41] = avrSWAP[3];
    avrSWAP[42] = avrSWAP[32];
    avrSWAP[43] = avrSWAP[33];
    avrSWAP[84] = avrSWAP[19];
}
