/*
 * xkml: KML track files for com.zendano.bikeceo.tools.XKml, read by plain string search for the
 * tags as written here (<Placemark>, <name>, ... without attributes or namespace prefixes).
 *
 * CreateFile writes a Document whose one Placemark holds a LineString, the track; AddTrack adds a
 * point to the last LineString. AddInterestPoint adds a Placemark (name, description = image if
 * any, Point) before </Document>; DelInterestPoint removes the Point Placemarks at lon,lat.
 * GetTrack returns every LineString tuple as "lon,lat,alt" (alt 0.0 if missing), space separated:
 * "" if none, null if the file cannot be read. GetInterestPoints returns "[lon,lat,alt:name:image]"
 * per Point Placemark, image "null" if none; ':' and ']' become '：' and '］' in the name, "%3A"
 * and "%5D" in the image, so callers can split on them.
 *
 * The int functions return 0 when done, -1 for a bad argument (no path, coordinates not starting
 * "lon,lat"), -2 if the file cannot be read, -3 if it has no LineString (AddTrack) or </Document>
 * (AddInterestPoint), -4 if it cannot be written, -5 if DelInterestPoint finds no such point.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define WS " \t\r\n"

/* A copy of a Java string in (modified) UTF-8, or NULL. */
static char *str(JNIEnv *env, jstring j)
{
	const char *c = j ? (*env)->GetStringUTFChars(env, j, NULL) : NULL;
	char *s = c ? malloc(strlen(c) + 1) : NULL;

	if (s)
		strcpy(s, c);
	if (c)
		(*env)->ReleaseStringUTFChars(env, j, c);
	return s;
}

/* The whole file as a string, or NULL if it cannot be read. */
static char *load(const char *path)
{
	FILE *f = path ? fopen(path, "rb") : NULL;
	char *s = NULL;
	long n;

	if (!f)
		return NULL;
	if (!fseek(f, 0, SEEK_END) && (n = ftell(f)) >= 0 && !fseek(f, 0, SEEK_SET) && (s = malloc(n + 1)))
		s[fread(s, 1, n, f)] = 0;
	fclose(f);
	return s;
}

/* Opens path for writing and writes s up to at; NULL if it cannot be opened. */
static FILE *begin(const char *path, const char *s, const char *at)
{
	FILE *f = fopen(path, "wb");

	if (f)
		fwrite(s, 1, at - s, f);
	return f;
}

/* Writes rest and closes f: 0, or -4 if anything failed. */
static int end(FILE *f, const char *rest)
{
	int err;

	if (!f)
		return -4;
	fputs(rest, f);
	err = ferror(f);
	return fclose(f) || err ? -4 : 0;
}

/* Writes s as XML text. */
static void put(FILE *f, const char *s)
{
	for (; s && *s; s++) {
		if (*s == '&')
			fputs("&amp;", f);
		else if (*s == '<')
			fputs("&lt;", f);
		else if (*s == '>')
			fputs("&gt;", f);
		else
			fputc(*s, f);
	}
}

/* Just past the first tag in s that starts before e (no limit if e is NULL), or NULL. */
static char *in(char *s, const char *e, const char *tag)
{
	char *t = strstr(s, tag);

	return t && (!e || t < e) ? t + strlen(tag) : NULL;
}

/* The next Placemark at or after p, or NULL; *e is set just past it and its line end. */
static char *placemark(char *p, char **e)
{
	if (!(p = strstr(p, "<Placemark>")) || !(*e = strstr(p, "</Placemark>")))
		return NULL;
	*e += strlen("</Placemark>");
	*e += **e == '\n';
	return p;
}

/* The text of the Point coordinates of the Placemark [p, e), or NULL. */
static char *point(char *p, const char *e)
{
	p = in(p, e, "<Point>");
	p = p ? in(p, e, "<coordinates>") : NULL;
	return p ? p + strspn(p, WS) : NULL;
}

/* A decimal number at s, read without the C library's locale: past it, or NULL if none. */
static const char *num(const char *s, double *v)
{
	double f = 1;
	int neg = *s == '-', digits = 0;

	for (s += neg || *s == '+', *v = 0; *s >= '0' && *s <= '9'; s++, digits++)
		*v = *v * 10 + (*s - '0');
	if (*s == '.')
		for (s++; *s >= '0' && *s <= '9'; s++, digits++)
			*v += (*s - '0') * (f /= 10);
	if (neg)
		*v = -*v;
	return digits ? s : NULL;
}

/* Past "lon,lat" at the start of s, or NULL. */
static const char *lonlat(const char *s, double *lon, double *lat)
{
	return (s = num(s, lon)) && *s == ',' ? num(s + 1, lat) : NULL;
}

static char *cpy(char *d, const char *s)
{
	size_t n = strlen(s);

	memcpy(d, s, n);
	return d + n;
}

/* Copies the n chars at t, if they are "lon,lat[,alt]", to d as "lon,lat,alt"; the new end of d. */
static char *tuple(char *d, const char *t, size_t n)
{
	double v;
	const char *p = lonlat(t, &v, &v);
	int alt = p && *p == ',';

	if (alt)
		p = num(p + 1, &v);
	if (p != t + n)
		return d;
	memcpy(d, t, n);
	return alt ? d + n : cpy(d + n, ",0.0");
}

/* Copies element text at s (up to '<') to d with &amp; &lt; &gt; decoded, ':' and ']' replaced. */
static char *text(char *d, const char *s, const char *colon, const char *bracket)
{
	for (; s && *s && *s != '<'; s++) {
		if (!strncmp(s, "&amp;", 5))
			*d++ = '&', s += 4;
		else if (!strncmp(s, "&lt;", 4))
			*d++ = '<', s += 3;
		else if (!strncmp(s, "&gt;", 4))
			*d++ = '>', s += 3;
		else if (*s == ':')
			d = cpy(d, colon);
		else if (*s == ']')
			d = cpy(d, bracket);
		else
			*d++ = *s;
	}
	return d;
}

/* 0 if path is given and c starts with "lon,lat", else -1. */
static int check(const char *path, const char *c, double *lon, double *lat)
{
	return path && *path && c && lonlat(c, lon, lat) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_zendano_bikeceo_tools_XKml_CreateFile(JNIEnv *env, jobject self,
		jstring jpath, jstring jname, jstring jdesc)
{
	char *path = str(env, jpath), *name = str(env, jname), *desc = str(env, jdesc);
	FILE *f = path && *path ? fopen(path, "wb") : NULL;
	int rc = path && *path ? -4 : -1;

	(void)self;
	if (f) {
		fputs("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			"<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n<name>", f);
		put(f, name);
		fputs("</name>\n<description>", f);
		put(f, desc);
		fputs("</description>\n<Placemark>\n<name>", f);
		put(f, name);
		fputs("</name>\n<LineString>\n<tessellate>1</tessellate>\n<coordinates>\n", f);
		rc = end(f, "</coordinates>\n</LineString>\n</Placemark>\n</Document>\n</kml>\n");
	}
	free(path);
	free(name);
	free(desc);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_zendano_bikeceo_tools_XKml_AddTrack(JNIEnv *env, jobject self,
		jstring jpath, jstring jcoords)
{
	char *path = str(env, jpath), *c = str(env, jcoords), *s = NULL, *p, *at = NULL;
	double x, y;
	int rc = check(path, c, &x, &y);
	FILE *f;

	(void)self;
	if (!rc && !(s = load(path)))
		rc = -2;
	for (p = s; !rc && (p = strstr(p, "<LineString>")); p++)
		at = strstr(p, "</coordinates>");
	if (!rc && !at)
		rc = -3;
	if (!rc) {
		if ((f = begin(path, s, at)))
			fprintf(f, "%s%s\n", at[-1] == '\n' ? "" : "\n", c);
		rc = end(f, at);
	}
	free(path);
	free(c);
	free(s);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_zendano_bikeceo_tools_XKml_AddInterestPoint(JNIEnv *env,
		jobject self, jstring jpath, jstring jcoords, jstring jname, jstring jimage)
{
	char *path = str(env, jpath), *c = str(env, jcoords), *name = str(env, jname);
	char *image = str(env, jimage), *s = NULL, *at = NULL;
	double x, y;
	int rc = check(path, c, &x, &y);
	FILE *f;

	(void)self;
	if (!rc && !(s = load(path)))
		rc = -2;
	if (!rc && !(at = strstr(s, "</Document>")))
		rc = -3;
	if (!rc) {
		if ((f = begin(path, s, at))) {
			fputs("<Placemark>\n<name>", f);
			put(f, name);
			fputs("</name>\n", f);
			if (image && *image) {
				fputs("<description>", f);
				put(f, image);
				fputs("</description>\n", f);
			}
			fprintf(f, "<Point>\n<coordinates>%s</coordinates>\n</Point>\n</Placemark>\n", c);
		}
		rc = end(f, at);
	}
	free(path);
	free(c);
	free(name);
	free(image);
	free(s);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_zendano_bikeceo_tools_XKml_DelInterestPoint(JNIEnv *env,
		jobject self, jstring jpath, jstring jcoords)
{
	char *path = str(env, jpath), *c = str(env, jcoords), *s = NULL, *p, *e, *pt;
	double lon, lat, x, y;
	int rc = check(path, c, &lon, &lat), found = 0;

	(void)self;
	if (!rc && !(s = load(path)))
		rc = -2;
	for (p = s; !rc && (p = placemark(p, &e)); ) {
		if ((pt = point(p, e)) && lonlat(pt, &x, &y) && x - lon < 1e-7 && lon - x < 1e-7
				&& y - lat < 1e-7 && lat - y < 1e-7) {
			memmove(p, e, strlen(e) + 1);
			found = 1;
		} else {
			p = e;
		}
	}
	if (!rc)
		rc = found ? end(fopen(path, "wb"), s) : -5;
	free(path);
	free(c);
	free(s);
	return rc;
}

JNIEXPORT jstring JNICALL Java_com_zendano_bikeceo_tools_XKml_GetTrack(JNIEnv *env, jobject self,
		jstring jpath)
{
	char *path = str(env, jpath), *s = load(path), *out, *d, *p, *q;
	size_t n;
	jstring r = NULL;

	(void)self;
	/* each tuple of at least 3 chars and a separator grows by at most ",0.0" and a space */
	if (s && (out = d = malloc(3 * strlen(s) + 16))) {
		for (p = s; (p = in(p, NULL, "<LineString>")) && (p = in(p, NULL, "<coordinates>")); )
			for (; p += strspn(p, WS), *p && *p != '<'; p += n) {
				n = strcspn(p, WS "<");
				if ((q = tuple(d + 1, p, n)) > d + 1) {
					*d = ' ';
					d = q;
				}
			}
		*d = 0;
		r = (*env)->NewStringUTF(env, out + (d > out));
		free(out);
	}
	free(path);
	free(s);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_zendano_bikeceo_tools_XKml_GetInterestPoints(JNIEnv *env,
		jobject self, jstring jpath)
{
	char *path = str(env, jpath), *s = load(path), *out, *d, *p, *e, *pt, *q;
	jstring r = NULL;

	(void)self;
	/* a Placemark's tags outweigh what is added; ':' and ']' grow to 3 bytes at most */
	if (s && (out = d = malloc(3 * strlen(s) + 16))) {
		for (p = s; (p = placemark(p, &e)); p = e) {
			if (!(pt = point(p, e)) || (q = tuple(d + 1, pt, strcspn(pt, WS "<"))) == d + 1)
				continue;
			*d = '[';
			d = q;
			*d++ = ':';
			d = text(d, in(p, e, "<name>"), "\xef\xbc\x9a", "\xef\xbc\xbd");
			*d++ = ':';
			pt = in(p, e, "<description>");
			d = pt && *pt != '<' ? text(d, pt, "%3A", "%5D") : cpy(d, "null");
			*d++ = ']';
		}
		*d = 0;
		r = (*env)->NewStringUTF(env, out);
		free(out);
	}
	free(path);
	free(s);
	return r;
}
