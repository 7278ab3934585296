/*
 * tide-lib.c - the native module "tide-lib" of World Tides.
 *
 * Implements the native methods of net.evdarel.worldtides.Data: the compiled-in ports table and
 * its look-ups, tide predictions from each port's harmonic constants (with astronomical arguments
 * and nodal corrections for the time), sun and moon rise/set times, and the moon phase.
 * Times are Unix seconds (UTC) throughout.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define PI 3.14159265358979323846
#define RAD (PI / 180.0)

/* The ports table is issued for these years: predictions are offered from 1 January of the first
   year to 31 December of the last. */
#define FIRST_YEAR 2026
#define LAST_YEAR 2030

/* Tide constituents, in the column order of the ports table. */
enum { M2, S2, N2, K2, K1, O1, P1, Q1, M4, MS4, MN4, NCON };

typedef struct {
    const char *id;
    int ukho;           /* 1 = UKHO station, 0 = one of the app maker's own (bw) stations */
    int enabled;        /* 0 = website-only port, without constants */
    const char *name;
    float lat, lon;
    const char *tz;     /* IANA time zone */
    float msl;          /* mean sea level above chart datum, m */
    float hc[NCON][2];  /* amplitude (m) and Greenwich phase lag (deg) per constituent */
} Port;

/*
 * Harmonic constants: TICON-4 (CC BY 4.0), via the tide database published on npm as
 * @neaps/tide-database, for the ticon stations; NOAA CO-OPS (public domain) for New York,
 * San Francisco and Seattle. Levels are above chart datum (LAT, or MLLW for the NOAA stations).
 * Port 0089 (Dover) is the port the app opens by default.
 */
static const Port PORTS[] = {
    {"0089", 1, 1, "Dover", 51.1144, 1.3225, "Europe/London", 3.786,
     {{2.253, 331.9}, {0.708, 23.7}, {0.411, 309.5}, {0.205, 22.2}, {0.050, 41.5}, {0.057, 179.4},
      {0.020, 22.1}, {0.022, 118.3}, {0.259, 221.3}, {0.168, 273.5}, {0.094, 197.9}}},
    {"0065", 1, 1, "Southampton", 50.8839, -1.3931, "Europe/London", 2.835,
     {{1.359, 329.6}, {0.418, 13.9}, {0.263, 305.5}, {0.118, 12.6}, {0.091, 113.7}, {0.029, 356.6},
      {0.033, 107.0}, {0.004, 314.4}, {0.245, 22.8}, {0.162, 79.4}, {0.083, 359.8}}},
    {"0503", 1, 1, "Liverpool (Gladstone Dock)", 53.4497, -3.0181, "Europe/London", 5.376,
     {{3.037, 320.7}, {0.976, 4.9}, {0.580, 298.1}, {0.281, 3.7}, {0.124, 190.9}, {0.114, 41.5},
      {0.044, 183.6}, {0.036, 346.6}, {0.234, 203.1}, {0.142, 245.7}, {0.092, 175.8}}},
    {"0087", 1, 0, "Newhaven", 50.7818, 0.0570, "Europe/London"},
    {"0032", 1, 0, "Sheerness", 51.4500, 0.7500, "Europe/London"},
    {"1780", 1, 0, "Calais", 50.9694, 1.8677, "Europe/Paris"},
    {"8518750", 0, 1, "New York (The Battery)", 40.7006, -74.0142, "America/New_York", 1.785,
     {{0.671, 18.2}, {0.128, 42.9}, {0.156, 0.5}, {0.036, 44.5}, {0.103, 178.5}, {0.051, 176.3},
      {0.033, 178.8}, {0.011, 196.6}, {0.024, 264.1}, {0.015, 258.9}, {0.011, 265.9}}},
    {"9414290", 0, 1, "San Francisco (Golden Gate)", 37.8063, -122.4659, "America/Los_Angeles", 2.773,
     {{0.576, 208.2}, {0.137, 216.2}, {0.122, 183.2}, {0.040, 206.0}, {0.370, 225.4}, {0.230, 208.4},
      {0.114, 222.1}, {0.041, 202.4}, {0.022, 136.8}, {0.010, 149.0}, {0.008, 112.0}}},
    {"9447130", 0, 1, "Seattle", 47.6026, -122.3393, "America/Los_Angeles", 4.443,
     {{1.063, 10.8}, {0.268, 36.8}, {0.214, 341.1}, {0.079, 37.7}, {0.834, 276.8}, {0.459, 254.6},
      {0.257, 276.2}, {0.073, 248.9}, {0.021, 200.7}, {0.012, 229.3}, {0.009, 172.7}}},
    {"60370", 0, 1, "Sydney (Fort Denison)", -33.8547, 151.2258, "Australia/Sydney", 0.999,
     {{0.512, 308.1}, {0.126, 322.1}, {0.114, 299.5}, {0.038, 310.8}, {0.149, 329.4}, {0.097, 300.6},
      {0.044, 326.4}, {0.023, 278.6}, {0.004, 254.4}, {0.002, 297.3}, {0.001, 238.0}}},
    {"822", 0, 1, "Brest", 48.3830, -4.5000, "Europe/Paris", 4.205,
     {{2.051, 108.9}, {0.749, 148.2}, {0.417, 90.6}, {0.214, 145.8}, {0.064, 75.0}, {0.066, 327.9},
      {0.023, 63.6}, {0.020, 281.3}, {0.054, 105.7}, {0.033, 181.6}, {0.019, 60.3}}},
};
#define NPORTS ((int)(sizeof PORTS / sizeof PORTS[0]))

/* ---------------------------------------------------------------------------------------------
 * Time
 */

/* Days from 1970-01-01 to a date of the Gregorian calendar (year > 0). */
static long days_from_civil(int y, int m, int d)
{
    y -= m <= 2;
    long era = y / 400, yoe = y - era * 400;
    long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    return era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
}

/* Julian centuries since J2000.0 (2000-01-01 12:00, 10957.5 days after the Unix epoch). */
static double jcent(double t)
{
    return (t / 86400.0 - 10957.5) / 36525.0;
}

/* ---------------------------------------------------------------------------------------------
 * Tides
 */

/* Nodal correction classes (Schureman): none, M2, M2 squared, O1, K1, K2. */
enum { NOD0, NM2, NM2SQ, NO1, NK1, NK2, NNOD };

/* Equilibrium argument V = T*nT + s*ns + h*nh + p*np + c (deg), T being the hour angle of the
   mean sun, s, h, p the mean longitudes of the moon, sun and lunar perigee (Schureman). */
static const struct { signed char nT, ns, nh, np; short c; unsigned char nodal; } CON[NCON] = {
    [M2] = {2, -2, 2, 0, 0, NM2},     [S2] = {2, 0, 0, 0, 0, NOD0},
    [N2] = {2, -3, 2, 1, 0, NM2},     [K2] = {2, 0, 2, 0, 0, NK2},
    [K1] = {1, 0, 1, 0, -90, NK1},    [O1] = {1, -2, 1, 0, 90, NO1},
    [P1] = {1, 0, -1, 0, 90, NOD0},   [Q1] = {1, -3, 1, 1, 90, NO1},
    [M4] = {4, -4, 4, 0, 0, NM2SQ},   [MS4] = {4, -2, 2, 0, 0, NM2},
    [MN4] = {4, -5, 4, 1, 0, NM2SQ},
};

/* A port's prediction model for one call: level = msl + sum of a[k] * cos(V_k + b[k]). */
typedef struct { double msl, a[NCON], b[NCON]; } Model;

/* Sets up the model with Schureman's nodal factors f and angles u for time t. */
static void model_init(Model *m, const Port *p, double t)
{
    double T = jcent(t);
    double N = remainder(125.0445550 - 1934.1361849 * T, 360.0) * RAD;   /* lunar node */
    double w = (23.439291 - 0.0130042 * T) * RAD, i = 5.145 * RAD;        /* obliquity, lunar inclination */
    double I = acos(cos(w) * cos(i) - sin(w) * sin(i) * cos(N));
    double e1 = atan(cos((w - i) / 2) / cos((w + i) / 2) * tan(N / 2)) - N / 2;
    double e2 = atan(sin((w - i) / 2) / sin((w + i) / 2) * tan(N / 2)) - N / 2;
    double xi = -(e1 + e2), nu = e1 - e2;
    double nu1 = atan2(sin(2 * I) * sin(nu), sin(2 * I) * cos(nu) + 0.3347);
    double nu2x2 = atan2(pow(sin(I), 2) * sin(2 * nu), pow(sin(I), 2) * cos(2 * nu) + 0.0727);
    double fm2 = pow(cos(I / 2), 4) / 0.9154;
    double f[NNOD] = {1, fm2, fm2 * fm2, sin(I) * pow(cos(I / 2), 2) / 0.3800,
                      sqrt(0.8965 * pow(sin(2 * I), 2) + 0.6001 * sin(2 * I) * cos(nu) + 0.1006),
                      sqrt(19.0444 * pow(sin(I), 4) + 2.7702 * pow(sin(I), 2) * cos(2 * nu) + 0.0981)};
    double u[NNOD] = {0, 2 * xi - 2 * nu, 4 * xi - 4 * nu, 2 * xi - nu, -nu1, -nu2x2};

    m->msl = p->msl;
    for (int k = 0; k < NCON; k++) {
        m->a[k] = f[CON[k].nodal] * p->hc[k][0];
        m->b[k] = CON[k].c + u[CON[k].nodal] / RAD - p->hc[k][1];
    }
}

/* Predicted level (m above chart datum) at time t. */
static double model_level(const Model *m, double t)
{
    double T = jcent(t);
    double s = 218.3164477 + 481267.88123421 * T, h = 280.46646 + 36000.76983 * T;
    double p = 83.3532465 + 4069.0137287 * T, tau = 180.0 + 360.0 * fmod(t / 86400.0, 1.0);
    double level = m->msl;
    for (int k = 0; k < NCON; k++)
        level += m->a[k] * cos((CON[k].nT * tau + CON[k].ns * s + CON[k].nh * h + CON[k].np * p
                                + m->b[k]) * RAD);
    return level;
}

/* ---------------------------------------------------------------------------------------------
 * Sun and moon
 */

/* Sun's ecliptic longitude (deg) at T (Meeus ch. 25, low precision). */
static double sun_longitude(double T)
{
    double M = (357.52911 + 35999.05029 * T) * RAD;
    return 280.46646 + 36000.76983 * T + (1.914602 - 0.004817 * T) * sin(M)
           + 0.019993 * sin(2 * M) + 0.000289 * sin(3 * M);
}

/* Main periodic terms of Meeus ch. 47 (tables 47.A and 47.B): multiples of D, M, M', F and the
   coefficients in 1e-6 deg (longitude, latitude) and 1e-3 km (distance). The eccentricity factor
   E (0.9993 over the issued years) is left out. */
static const struct { signed char D, M, Mp, F; int l, r; } MOON_LR[] = {
    {0, 0, 1, 0, 6288774, -20905355}, {2, 0, -1, 0, 1274027, -3699111}, {2, 0, 0, 0, 658314, -2955968},
    {0, 0, 2, 0, 213618, -569925},    {0, 1, 0, 0, -185116, 48888},     {0, 0, 0, 2, -114332, -3149},
    {2, 0, -2, 0, 58793, 246158},     {2, -1, -1, 0, 57066, -152138},   {2, 0, 1, 0, 53322, -170733},
    {2, -1, 0, 0, 45758, -204586},    {0, 1, -1, 0, -40923, -129620},   {1, 0, 0, 0, -34720, 108743},
    {0, 1, 1, 0, -30383, 104755},     {2, 0, 0, -2, 15327, 10321},      {0, 0, 1, 2, -12528, 0},
    {0, 0, 1, -2, 10980, 79661},      {4, 0, -1, 0, 10675, -34782},     {0, 0, 3, 0, 10034, -23210},
    {4, 0, -2, 0, 8548, -21636},      {2, 1, -1, 0, -7888, 24208},      {2, 1, 0, 0, -6766, 30824},
    {1, 0, -1, 0, -5163, -8379},      {1, 1, 0, 0, 4987, -16675},       {2, -1, 1, 0, 4036, -12831},
    {2, 0, 2, 0, 3994, -10445},       {4, 0, 0, 0, 3861, -11650},       {2, 0, -3, 0, 3665, 14403},
};
static const struct { signed char D, M, Mp, F; int b; } MOON_B[] = {
    {0, 0, 0, 1, 5128122}, {0, 0, 1, 1, 280602}, {0, 0, 1, -1, 277693}, {2, 0, 0, -1, 173237},
    {2, 0, -1, 1, 55413},  {2, 0, -1, -1, 46271}, {2, 0, 0, 1, 32573},  {0, 0, 2, 1, 17198},
    {2, 0, 1, -1, 9266},   {0, 0, 2, -1, 8822},   {2, -1, 0, -1, 8216}, {2, 0, -2, -1, 4324},
    {2, 0, 1, 1, 4200},
};

/* Moon's ecliptic longitude and latitude (deg) and distance (km) at T. */
static void moon_position(double T, double *lam, double *bet, double *dist)
{
    double D = (297.8501921 + 445267.1114034 * T) * RAD, M = (357.5291092 + 35999.0502909 * T) * RAD;
    double Mp = (134.9633964 + 477198.8675055 * T) * RAD, F = (93.2720950 + 483202.0175233 * T) * RAD;
    double l = 0, b = 0, r = 0;
    for (size_t k = 0; k < sizeof MOON_LR / sizeof MOON_LR[0]; k++) {
        double arg = MOON_LR[k].D * D + MOON_LR[k].M * M + MOON_LR[k].Mp * Mp + MOON_LR[k].F * F;
        l += MOON_LR[k].l * sin(arg);
        r += MOON_LR[k].r * cos(arg);
    }
    for (size_t k = 0; k < sizeof MOON_B / sizeof MOON_B[0]; k++)
        b += MOON_B[k].b * sin(MOON_B[k].D * D + MOON_B[k].M * M + MOON_B[k].Mp * Mp + MOON_B[k].F * F);
    *lam = 218.3164477 + 481267.88123421 * T + l * 1e-6;
    *bet = b * 1e-6;
    *dist = 385000.56 + r * 1e-3;
}

/* Altitude (deg) of the sun or moon at time t as seen from lat/lon, less the altitude of its
   standard rise: the sun's upper limb with refraction (-0.833), or for the moon's centre
   0.7275 * parallax - 0.5667 (upper limb, refraction and topocentric parallax). */
static double altitude_above_rise(int moon, double t, double lat, double lon)
{
    double T = jcent(t), lam, bet = 0, h0 = -0.833;
    if (moon) {
        double dist;
        moon_position(T, &lam, &bet, &dist);
        h0 = 0.7275 * asin(6378.14 / dist) / RAD - 0.5667;
    } else {
        lam = sun_longitude(T);
    }
    double eps = (23.439291 - 0.0130042 * T) * RAD, phi = lat * RAD;
    lam *= RAD;
    bet *= RAD;
    double ra = atan2(sin(lam) * cos(eps) - tan(bet) * sin(eps), cos(lam));
    double dec = asin(sin(bet) * cos(eps) + cos(bet) * sin(eps) * sin(lam));
    double gmst = 280.46061837 + 360.98564736629 * (t / 86400.0 - 10957.5);
    double H = (gmst + lon) * RAD - ra;
    return asin(sin(phi) * sin(dec) + cos(phi) * cos(dec) * cos(H)) / RAD - h0;
}

/* Rise and set in the 24 hours from local mean midnight of y-m-d; 0 where there is none. The
   altitude is scanned every 10 minutes and each first crossing refined by bisection. */
static jlongArray rise_set(JNIEnv *env, int moon, double lat, double lon, int y, int m, int d)
{
    const double step = 600;
    double t0 = days_from_civil(y, m, d) * 86400.0 - lon * 240.0;
    double prev = altitude_above_rise(moon, t0, lat, lon);
    jlong rs[2] = {0, 0};
    for (int i = 1; i * step <= 86400; i++) {
        double t = t0 + i * step, alt = altitude_above_rise(moon, t, lat, lon);
        int k = alt < 0;     /* 0 = rising, 1 = setting */
        if ((prev < 0) != k && !rs[k]) {
            double lo = t - step, hi = t;
            while (hi - lo > 0.5) {
                double mid = (lo + hi) / 2;
                if ((altitude_above_rise(moon, mid, lat, lon) < 0) == k)
                    hi = mid;
                else
                    lo = mid;
            }
            if (hi < t0 + 86400)
                rs[k] = (jlong)floor(hi + 0.5);
        }
        prev = alt;
    }
    jlongArray arr = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, arr, 0, 2, rs);
    return arr;
}

/* ---------------------------------------------------------------------------------------------
 * JNI helpers
 */

/* The port with the given id, or NULL. */
static const Port *find_port(JNIEnv *env, jstring jid)
{
    if (!jid)
        return NULL;
    const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
    const Port *found = NULL;
    for (int i = 0; id && i < NPORTS && !found; i++)
        if (!strcmp(PORTS[i].id, id))
            found = &PORTS[i];
    if (id)
        (*env)->ReleaseStringUTFChars(env, jid, id);
    return found;
}

static jobject new_port_info(JNIEnv *env, const Port *p)
{
    jclass cls = (*env)->FindClass(env, "net/evdarel/worldtides/PortInfo");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>",
            "(Ljava/lang/String;ZLjava/lang/String;FFLjava/lang/String;)V");
    jstring id = (*env)->NewStringUTF(env, p->id), name = (*env)->NewStringUTF(env, p->name);
    jstring tz = (*env)->NewStringUTF(env, p->tz);
    jobject obj = (*env)->NewObject(env, cls, ctor, id, (jboolean)p->enabled, name,
                                    (jfloat)p->lat, (jfloat)p->lon, tz);
    (*env)->DeleteLocalRef(env, id);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, tz);
    (*env)->DeleteLocalRef(env, cls);
    return obj;
}

/* Does hay contain needle, ignoring ASCII case? */
static int contains_nocase(const char *hay, const char *needle)
{
    for (;; hay++) {
        size_t i = 0;
        while (needle[i] && tolower((unsigned char)hay[i]) == tolower((unsigned char)needle[i]))
            i++;
        if (!needle[i])
            return 1;
        if (!*hay)
            return 0;
    }
}

/* {lat, lon, ...} of the ukho ports with the given enabled flag, or of the bw ports, in the box;
   longitudes match modulo 360. */
static jfloatArray locations_in_area(JNIEnv *env, int ukho, int enabled, float latMin, float lonMin,
                                     float latMax, float lonMax)
{
    jfloat buf[2 * NPORTS];
    int n = 0;
    for (int i = 0; i < NPORTS; i++) {
        const Port *p = &PORTS[i];
        if (p->ukho != ukho || (ukho && p->enabled != enabled) || p->lat < latMin || p->lat > latMax)
            continue;
        for (int w = -1; w <= 1; w++) {
            float lon = p->lon + w * 360.0f;
            if (lon >= lonMin && lon <= lonMax) {
                buf[n++] = p->lat;
                buf[n++] = p->lon;
                break;
            }
        }
    }
    jfloatArray arr = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, arr, 0, n, buf);
    return arr;
}

/* ---------------------------------------------------------------------------------------------
 * Data's native methods
 */

JNIEXPORT jobject JNICALL
Java_net_evdarel_worldtides_Data_getPortInfo(JNIEnv *env, jclass cls, jstring id)
{
    const Port *p = find_port(env, id);
    return p ? new_port_info(env, p) : NULL;
}

JNIEXPORT jobjectArray JNICALL
Java_net_evdarel_worldtides_Data_findPorts(JNIEnv *env, jclass cls, jstring jtext)
{
    int match[NPORTS], n = 0;
    if (jtext) {
        const char *text = (*env)->GetStringUTFChars(env, jtext, NULL);
        for (int i = 0; text && i < NPORTS; i++)
            if (contains_nocase(PORTS[i].name, text))
                match[n++] = i;
        if (text)
            (*env)->ReleaseStringUTFChars(env, jtext, text);
    }
    jclass pic = (*env)->FindClass(env, "net/evdarel/worldtides/PortInfo");
    jobjectArray arr = (*env)->NewObjectArray(env, n, pic, NULL);
    for (int i = 0; i < n; i++) {
        jobject pi = new_port_info(env, &PORTS[match[i]]);
        (*env)->SetObjectArrayElement(env, arr, i, pi);
        (*env)->DeleteLocalRef(env, pi);
    }
    return arr;
}

JNIEXPORT jobject JNICALL
Java_net_evdarel_worldtides_Data_getClosestPort(JNIEnv *env, jclass cls, jfloat lat, jfloat lon)
{
    /* Haversine term: grows with the great-circle distance. */
    const Port *best = NULL;
    double bestHav = 2;
    for (int i = 0; i < NPORTS; i++) {
        double dlat = (PORTS[i].lat - lat) * RAD, dlon = (PORTS[i].lon - lon) * RAD;
        double hav = pow(sin(dlat / 2), 2)
                     + cos(lat * RAD) * cos(PORTS[i].lat * RAD) * pow(sin(dlon / 2), 2);
        if (hav < bestHav) {
            bestHav = hav;
            best = &PORTS[i];
        }
    }
    return new_port_info(env, best);
}

JNIEXPORT jfloatArray JNICALL
Java_net_evdarel_worldtides_Data_getUkhoLocationsInArea(JNIEnv *env, jclass cls, jboolean enabled,
        jfloat latMin, jfloat lonMin, jfloat latMax, jfloat lonMax)
{
    return locations_in_area(env, 1, enabled != 0, latMin, lonMin, latMax, lonMax);
}

JNIEXPORT jfloatArray JNICALL
Java_net_evdarel_worldtides_Data_getBwLocationsInArea(JNIEnv *env, jclass cls,
        jfloat latMin, jfloat lonMin, jfloat latMax, jfloat lonMax)
{
    return locations_in_area(env, 0, 0, latMin, lonMin, latMax, lonMax);
}

/* Expiry check: the whole span must lie within the years the ports table is issued for. */
JNIEXPORT jboolean JNICALL
Java_net_evdarel_worldtides_Data_isTideDataAvailable(JNIEnv *env, jclass cls, jlong begin, jint days)
{
    jlong first = (jlong)days_from_civil(FIRST_YEAR, 1, 1) * 86400;
    jlong last = (jlong)days_from_civil(LAST_YEAR + 1, 1, 1) * 86400;
    return begin >= first && begin + (jlong)days * 86400 <= last;
}

JNIEXPORT jobject JNICALL
Java_net_evdarel_worldtides_Data_getTideData(JNIEnv *env, jclass cls, jstring id, jlong begin, jlong end)
{
    const int dt = 60;   /* sample time, s */
    const Port *p = find_port(env, id);
    if (!p || !p->enabled)
        return NULL;
    int n = end >= begin ? (int)((end - begin) / dt) + 1 : 0;
    Model model;
    model_init(&model, p, (begin + end) / 2.0);

    /* Levels, with one extra sample either side so extremes at the ends are found too. */
    double *lv = malloc((n + 2) * sizeof *lv);
    jfloat *out = malloc((n + 1) * sizeof *out);
    double *evt = malloc((n + 1) * sizeof *evt);
    for (int j = 0; j < n + 2; j++)
        lv[j] = model_level(&model, (double)begin + (j - 1) * dt);
    for (int j = 0; j < n; j++)
        out[j] = (jfloat)lv[j + 1];

    /* High and low waters: local extremes of the samples, refined by a parabola through three;
       evt holds their times, negated for low waters. */
    int ne = 0;
    for (int j = 1; j <= n; j++) {
        int high = lv[j] > lv[j - 1] && lv[j] >= lv[j + 1];
        if (!high && !(lv[j] < lv[j - 1] && lv[j] <= lv[j + 1]))
            continue;
        double curv = lv[j - 1] - 2 * lv[j] + lv[j + 1];
        double t = begin + (j - 1) * dt + (curv ? 0.5 * (lv[j - 1] - lv[j + 1]) / curv * dt : 0);
        t = floor(t + 0.5);
        if (t >= begin && t <= end)
            evt[ne++] = high ? t : -t;
    }

    jclass tdc = (*env)->FindClass(env, "net/evdarel/worldtides/TideData");
    jclass tec = (*env)->FindClass(env, "net/evdarel/worldtides/TideEvent");
    jmethodID tector = (*env)->GetMethodID(env, tec, "<init>", "(Ljava/lang/String;FD)V");
    jstring highName = (*env)->NewStringUTF(env, "High Tide");
    jstring lowName = (*env)->NewStringUTF(env, "Low Tide");
    jobjectArray events = (*env)->NewObjectArray(env, ne, tec, NULL);
    for (int i = 0; i < ne; i++) {
        double t = fabs(evt[i]);
        jobject ev = (*env)->NewObject(env, tec, tector, evt[i] > 0 ? highName : lowName,
                                       (jfloat)model_level(&model, t), t);
        (*env)->SetObjectArrayElement(env, events, i, ev);
        (*env)->DeleteLocalRef(env, ev);
    }
    jfloatArray levels = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, levels, 0, n, out);
    free(lv);
    free(out);
    free(evt);

    jobject td = (*env)->NewObject(env, tdc, (*env)->GetMethodID(env, tdc, "<init>", "()V"));
    (*env)->SetLongField(env, td, (*env)->GetFieldID(env, tdc, "startTimestamp", "J"), begin);
    (*env)->SetLongField(env, td, (*env)->GetFieldID(env, tdc, "endTimestamp", "J"), end);
    (*env)->SetLongField(env, td, (*env)->GetFieldID(env, tdc, "sampleTime", "J"), dt);
    (*env)->SetIntField(env, td, (*env)->GetFieldID(env, tdc, "numLevels", "I"), n);
    (*env)->SetIntField(env, td, (*env)->GetFieldID(env, tdc, "numEvents", "I"), ne);
    (*env)->CallVoidMethod(env, td, (*env)->GetMethodID(env, tdc, "setLevels", "([F)V"), levels);
    (*env)->CallVoidMethod(env, td, (*env)->GetMethodID(env, tdc, "setEvents",
                           "([Lnet/evdarel/worldtides/TideEvent;)V"), events);
    return td;
}

JNIEXPORT jlongArray JNICALL
Java_net_evdarel_worldtides_Data_calcSun(JNIEnv *env, jclass cls, jfloat lat, jfloat lon,
        jint y, jint m, jint d)
{
    return rise_set(env, 0, lat, lon, y, m, d);
}

JNIEXPORT jlongArray JNICALL
Java_net_evdarel_worldtides_Data_calcMoon(JNIEnv *env, jclass cls, jfloat lat, jfloat lon,
        jint y, jint m, jint d)
{
    return rise_set(env, 1, lat, lon, y, m, d);
}

/* Phase 0 full moon, 0.25 last quarter, 0.5 new moon, 0.75 first quarter. */
JNIEXPORT jfloat JNICALL
Java_net_evdarel_worldtides_Data_calcMoonPhase(JNIEnv *env, jclass cls, jlong t)
{
    double T = jcent((double)t), lam, bet, dist;
    moon_position(T, &lam, &bet, &dist);
    double phase = 0.5 + (lam - sun_longitude(T)) / 360.0;
    return (jfloat)(phase - floor(phase));
}
