/*
 * xkml: KML track files for com.zendano.bikeceo.tools.XKml.
 *
 * CreateFile writes a Document whose last Placemark holds a LineString: the track. Each interest
 * point is a Placemark with a Point (name = its text, description = its image URL), kept before
 * the track. AddTrack appends in place while the file still ends with TAIL; other changes
 * rewrite the whole file through "<path>.tmp". Any KML in the same plain form can be read.
 *
 * GetTrack returns every LineString tuple as "lon,lat,alt", separated by single spaces ("" when
 * there are none, null when the file cannot be read). A missing altitude reads as 0.0.
 * GetInterestPoints returns "[lon,lat,alt:name:image]" for each Point Placemark, with no
 * separator; image is "null" when empty. In the name ':' and ']' become the full-width '：' and
 * '］', in the image "%3A" and "%5D", so callers can split on ']' and ':'.
 *
 * The int functions return:
 *   0  done
 *  -1  bad argument: null or empty path, coordinates not "lon,lat[,alt]"
 *  -2  the file cannot be read
 *  -3  not a KML document that can take the change (no </Document> or </kml>)
 *  -4  the file cannot be written
 *  -5  DelInterestPoint: no interest point at those coordinates
 *  -6  out of memory
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define XK_OK		0
#define XK_EARG		-1
#define XK_EREAD	-2
#define XK_EKML		-3
#define XK_EWRITE	-4
#define XK_ENOPOINT	-5
#define XK_ENOMEM	-6

#define NO_POS		((size_t)-1)
#define MAXDEPTH	64

static const char TAIL[] = "</coordinates>\n</LineString>\n</Placemark>\n</Document>\n</kml>\n";

/* One lock for all calls: the ride service writes while a map screen reads the same file. */
static pthread_mutex_t xk_lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct {
	char *p;
	size_t n, cap;
	int oom;
} buf;

static void buf_add(buf *b, const char *s, size_t n)
{
	char *p;
	size_t cap;

	if (b->oom)
		return;
	if (b->n + n + 1 > b->cap) {
		cap = b->cap ? b->cap : 256;
		while (cap < b->n + n + 1)
			cap *= 2;
		p = realloc(b->p, cap);
		if (!p) {
			b->oom = 1;
			return;
		}
		b->p = p;
		b->cap = cap;
	}
	memcpy(b->p + b->n, s, n);
	b->n += n;
	b->p[b->n] = 0;
}

static void buf_str(buf *b, const char *s)
{
	buf_add(b, s, strlen(s));
}

static void buf_chr(buf *b, char c)
{
	buf_add(b, &c, 1);
}

static void put_utf8(buf *b, unsigned long u)
{
	char t[4];

	if (u < 0x80) {
		buf_chr(b, (char)u);
	} else if (u < 0x800) {
		t[0] = (char)(0xc0 | (u >> 6));
		t[1] = (char)(0x80 | (u & 0x3f));
		buf_add(b, t, 2);
	} else if (u < 0x10000) {
		t[0] = (char)(0xe0 | (u >> 12));
		t[1] = (char)(0x80 | ((u >> 6) & 0x3f));
		t[2] = (char)(0x80 | (u & 0x3f));
		buf_add(b, t, 3);
	} else {
		t[0] = (char)(0xf0 | (u >> 18));
		t[1] = (char)(0x80 | ((u >> 12) & 0x3f));
		t[2] = (char)(0x80 | ((u >> 6) & 0x3f));
		t[3] = (char)(0x80 | (u & 0x3f));
		buf_add(b, t, 4);
	}
}

/* Java text as standard UTF-8 (GetStringUTFChars gives modified UTF-8). NULL if out of memory. */
static char *from_java(JNIEnv *env, jstring s)
{
	const jchar *c;
	jsize len, i;
	unsigned long u;
	buf b = { 0 };

	len = (*env)->GetStringLength(env, s);
	c = (*env)->GetStringChars(env, s, NULL);
	if (!c)
		return NULL;
	for (i = 0; i < len; i++) {
		u = c[i];
		if (u >= 0xd800 && u < 0xdc00 && i + 1 < len && c[i + 1] >= 0xdc00 && c[i + 1] < 0xe000) {
			u = 0x10000 + ((u - 0xd800) << 10) + (c[i + 1] - 0xdc00);
			i++;
		} else if (u == 0 || (u >= 0xd800 && u < 0xe000)) {
			u = 0xfffd;
		}
		put_utf8(&b, u);
	}
	(*env)->ReleaseStringChars(env, s, c);
	buf_add(&b, "", 0);
	if (b.oom) {
		free(b.p);
		return NULL;
	}
	return b.p;
}

/* UTF-8 to a Java string; bad bytes become U+FFFD. */
static jstring to_java(JNIEnv *env, const char *s, size_t n)
{
	jchar *c = malloc((n + 1) * sizeof(jchar));
	size_t i = 0, k = 0;
	unsigned long u, min;
	int more;
	jstring r;

	if (!c)
		return NULL;
	while (i < n) {
		u = (unsigned char)s[i++];
		more = 0;
		min = 0;
		if (u >= 0xf0 && u < 0xf8) {
			u &= 0x07;
			more = 3;
			min = 0x10000;
		} else if (u >= 0xe0 && u < 0xf0) {
			u &= 0x0f;
			more = 2;
			min = 0x800;
		} else if (u >= 0xc0 && u < 0xe0) {
			u &= 0x1f;
			more = 1;
			min = 0x80;
		} else if (u >= 0x80) {
			u = 0xfffd;
		}
		for (; more > 0; more--) {
			if (i >= n || ((unsigned char)s[i] & 0xc0) != 0x80) {
				u = 0xfffd;
				min = 0;
				break;
			}
			u = (u << 6) | ((unsigned char)s[i++] & 0x3f);
		}
		if (u < min || u > 0x10ffff || (u >= 0xd800 && u < 0xe000))
			u = 0xfffd;
		if (u >= 0x10000) {
			c[k++] = (jchar)(0xd800 + ((u - 0x10000) >> 10));
			c[k++] = (jchar)(0xdc00 + ((u - 0x10000) & 0x3ff));
		} else {
			c[k++] = (jchar)u;
		}
	}
	r = (*env)->NewString(env, c, (jsize)k);
	free(c);
	return r;
}

static int is_space(char c)
{
	return c == ' ' || c == '\t' || c == '\n' || c == '\r';
}

static int is_digit(char c)
{
	return c >= '0' && c <= '9';
}

/* The next whitespace-separated token of s from *pos. */
static int next_token(const char *s, size_t n, size_t *pos, const char **tok, size_t *len)
{
	size_t i = *pos, a;

	while (i < n && is_space(s[i]))
		i++;
	a = i;
	while (i < n && !is_space(s[i]))
		i++;
	*pos = i;
	*tok = s + a;
	*len = i - a;
	return i > a;
}

/* A number as KML writes it: [+-]digits[.digits][e[+-]digits], read without the C locale. */
static int parse_num(const char *s, size_t n, double *v)
{
	size_t i = 0;
	double x = 0, f = 1;
	int neg = 0, digits = 0, e = 0, eneg = 0;

	if (i < n && (s[i] == '+' || s[i] == '-'))
		neg = s[i++] == '-';
	for (; i < n && is_digit(s[i]); i++, digits++)
		x = x * 10 + (s[i] - '0');
	if (i < n && s[i] == '.')
		for (i++; i < n && is_digit(s[i]); i++, digits++) {
			f /= 10;
			x += (s[i] - '0') * f;
		}
	if (!digits)
		return 0;
	if (i < n && (s[i] == 'e' || s[i] == 'E')) {
		i++;
		if (i < n && (s[i] == '+' || s[i] == '-'))
			eneg = s[i++] == '-';
		if (i >= n || !is_digit(s[i]))
			return 0;
		for (; i < n && is_digit(s[i]); i++)
			if (e < 400)
				e = e * 10 + (s[i] - '0');
		for (; e > 0; e--)
			x = eneg ? x / 10 : x * 10;
	}
	if (i != n)
		return 0;
	*v = neg ? -x : x;
	return 1;
}

/* Checks a "lon,lat[,alt]" tuple; appends it as "lon,lat,alt" to out if given. */
static int tuple(const char *s, size_t n, buf *out, double *lon, double *lat)
{
	const char *f[3];
	size_t len[3], i, a = 0;
	double v[3];
	int k = 0;

	for (i = 0; i <= n; i++) {
		if (i < n && s[i] != ',')
			continue;
		if (k == 3)
			return 0;
		f[k] = s + a;
		len[k] = i - a;
		if (!parse_num(f[k], len[k], &v[k]))
			return 0;
		k++;
		a = i + 1;
	}
	if (k < 2)
		return 0;
	if (out) {
		buf_add(out, f[0], len[0]);
		buf_chr(out, ',');
		buf_add(out, f[1], len[1]);
		buf_chr(out, ',');
		if (k == 3)
			buf_add(out, f[2], len[2]);
		else
			buf_str(out, "0.0");
	}
	if (lon)
		*lon = v[0];
	if (lat)
		*lat = v[1];
	return 1;
}

static void trim(const char **s, size_t *n)
{
	while (*n > 0 && is_space(**s)) {
		(*s)++;
		(*n)--;
	}
	while (*n > 0 && is_space((*s)[*n - 1]))
		(*n)--;
}

/* Text for an XML element. */
static void put_escaped(buf *b, const char *s)
{
	for (; *s; s++) {
		if (*s == '&')
			buf_str(b, "&amp;");
		else if (*s == '<')
			buf_str(b, "&lt;");
		else if (*s == '>')
			buf_str(b, "&gt;");
		else
			buf_chr(b, *s);
	}
}

/* Element text with entities decoded. */
static void add_text(buf *b, const char *s, size_t n)
{
	size_t i = 0, j, k;
	unsigned long u;
	int hex, ok;

	while (i < n) {
		j = i + 1;
		while (s[i] == '&' && j < n && j < i + 12 && s[j] != ';')
			j++;
		if (s[i] != '&' || j >= n || s[j] != ';') {
			buf_chr(b, s[i++]);
			continue;
		}
		k = j - i - 1;
		ok = 1;
		if (k == 3 && !memcmp(s + i + 1, "amp", 3))
			buf_chr(b, '&');
		else if (k == 2 && !memcmp(s + i + 1, "lt", 2))
			buf_chr(b, '<');
		else if (k == 2 && !memcmp(s + i + 1, "gt", 2))
			buf_chr(b, '>');
		else if (k == 4 && !memcmp(s + i + 1, "quot", 4))
			buf_chr(b, '"');
		else if (k == 4 && !memcmp(s + i + 1, "apos", 4))
			buf_chr(b, '\'');
		else if (k >= 2 && s[i + 1] == '#') {
			hex = s[i + 2] == 'x' || s[i + 2] == 'X';
			u = 0;
			for (k = i + 2 + hex; k < j && ok; k++) {
				if (is_digit(s[k]))
					u = u * (hex ? 16 : 10) + (s[k] - '0');
				else if (hex && ((s[k] | 0x20) >= 'a' && (s[k] | 0x20) <= 'f'))
					u = u * 16 + ((s[k] | 0x20) - 'a' + 10);
				else
					ok = 0;
				if (u > 0x10ffff)
					ok = 0;
			}
			if (k == i + 2 + hex || u == 0 || (u >= 0xd800 && u < 0xe000))
				ok = 0;
			if (ok)
				put_utf8(b, u);
		} else
			ok = 0;
		if (!ok) {
			buf_chr(b, s[i++]);
			continue;
		}
		i = j + 1;
	}
}

enum { T_OTHER, T_KML, T_DOCUMENT, T_PLACEMARK, T_NAME, T_DESCRIPTION, T_POINT, T_LINESTRING,
	T_COORDINATES };

typedef struct {
	size_t start, end;	/* "<Placemark" to just after "</Placemark>" */
	buf name, desc, point;	/* its <name>, <description>, the Point's <coordinates> */
	int has_point, has_line;
	size_t line_end;	/* where the last LineString's "</coordinates>" starts */
} placemark;

typedef struct {
	placemark *pm;
	size_t npm;
	buf track;		/* the coordinates of every LineString */
	size_t doc_end, kml_end;	/* where "</Document>" and "</kml>" start */
	int oom;
} kmlinfo;

static void free_pm(placemark *p)
{
	free(p->name.p);
	free(p->desc.p);
	free(p->point.p);
}

static void free_info(kmlinfo *k)
{
	size_t i;

	for (i = 0; i < k->npm; i++)
		free_pm(&k->pm[i]);
	free(k->pm);
	free(k->track.p);
}

static int tag_id(const char *s, size_t n)
{
	static const char *names[] = { "kml", "Document", "Placemark", "name", "description",
		"Point", "LineString", "coordinates" };
	const char *c = memchr(s, ':', n);
	size_t i;

	if (c) {	/* namespace prefix */
		n -= (size_t)(c + 1 - s);
		s = c + 1;
	}
	for (i = 0; i < sizeof names / sizeof names[0]; i++)
		if (strlen(names[i]) == n && !memcmp(names[i], s, n))
			return (int)i + 1;
	return T_OTHER;
}

/* Offset just past the first "end" at or after i, or n. */
static size_t skip_past(const char *s, size_t n, size_t i, const char *end)
{
	size_t m = strlen(end);

	for (; i + m <= n; i++)
		if (!memcmp(s + i, end, m))
			return i + m;
	return n;
}

/* Collects the Placemarks and the track of the KML text s. */
static void scan(const char *s, size_t n, kmlinfo *k)
{
	int stack[MAXDEPTH], depth = 0, in_pm = 0, closing, id, parent, i2;
	placemark cur;
	buf *text = NULL;
	size_t i = 0, j, a, gt;
	char q;
	placemark *p;

	memset(k, 0, sizeof *k);
	memset(&cur, 0, sizeof cur);
	k->doc_end = k->kml_end = NO_POS;
	while (i < n) {
		if (s[i] != '<') {
			for (j = i; j < n && s[j] != '<'; j++)
				;
			if (text)
				add_text(text, s + i, j - i);
			i = j;
			continue;
		}
		if (n - i >= 4 && !memcmp(s + i, "<!--", 4)) {
			i = skip_past(s, n, i + 4, "-->");
			continue;
		}
		if (n - i >= 9 && !memcmp(s + i, "<![CDATA[", 9)) {
			j = skip_past(s, n, i + 9, "]]>");
			gt = j >= i + 12 && !memcmp(s + j - 3, "]]>", 3) ? j - 3 : j;
			if (text)
				buf_add(text, s + i + 9, gt - (i + 9));
			i = j;
			continue;
		}
		if (i + 1 < n && (s[i + 1] == '?' || s[i + 1] == '!')) {
			i = skip_past(s, n, i + 2, ">");
			continue;
		}
		closing = i + 1 < n && s[i + 1] == '/';
		a = i + 1 + closing;
		for (j = a; j < n && !is_space(s[j]) && s[j] != '/' && s[j] != '>'; j++)
			;
		id = tag_id(s + a, j - a);
		for (gt = j, q = 0; gt < n && (q || s[gt] != '>'); gt++)
			if (s[gt] == '"' || s[gt] == '\'')
				q = q == s[gt] ? 0 : (q ? q : s[gt]);
		if (gt >= n)
			break;	/* cut short */
		if (closing) {
			if ((id == T_NAME || id == T_DESCRIPTION || id == T_COORDINATES) && text) {
				if (id == T_COORDINATES && text == &k->track)
					cur.line_end = i;
				text = NULL;
			} else if (id == T_PLACEMARK && in_pm) {
				cur.end = gt + 1;
				p = realloc(k->pm, (k->npm + 1) * sizeof *p);
				if (!p) {
					k->oom = 1;
					free_pm(&cur);
				} else {
					k->pm = p;
					k->pm[k->npm++] = cur;
				}
				memset(&cur, 0, sizeof cur);
				in_pm = 0;
				text = NULL;
			} else if (id == T_DOCUMENT) {
				k->doc_end = i;
			} else if (id == T_KML) {
				k->kml_end = i;
			}
			if (depth > MAXDEPTH) {
				depth--;
			} else {
				for (i2 = depth - 1; i2 >= 0 && stack[i2] != id; i2--)
					;
				if (i2 >= 0)
					depth = i2;
			}
		} else {
			parent = depth > 0 && depth <= MAXDEPTH ? stack[depth - 1] : T_OTHER;
			if (s[gt - 1] != '/') {
				if (id == T_PLACEMARK && !in_pm) {
					cur.start = i;
					in_pm = 1;
				} else if (in_pm && id == T_NAME && parent == T_PLACEMARK) {
					cur.name.n = 0;
					text = &cur.name;
				} else if (in_pm && id == T_DESCRIPTION && parent == T_PLACEMARK) {
					cur.desc.n = 0;
					text = &cur.desc;
				} else if (in_pm && id == T_COORDINATES && parent == T_POINT && !cur.has_point) {
					cur.has_point = 1;
					text = &cur.point;
				} else if (in_pm && id == T_COORDINATES && parent == T_LINESTRING) {
					cur.has_line = 1;
					buf_chr(&k->track, ' ');
					text = &k->track;
				}
				if (depth < MAXDEPTH)
					stack[depth] = id;
				depth++;
			}
		}
		i = gt + 1;
	}
	if (in_pm)
		free_pm(&cur);
	for (j = 0; j < k->npm; j++)
		if (k->pm[j].name.oom || k->pm[j].desc.oom || k->pm[j].point.oom)
			k->oom = 1;
	if (k->track.oom)
		k->oom = 1;
}

static int read_file(const char *path, buf *b)
{
	FILE *f = fopen(path, "rb");
	char tmp[8192];
	size_t k;
	int err;

	if (!f)
		return XK_EREAD;
	while ((k = fread(tmp, 1, sizeof tmp, f)) > 0)
		buf_add(b, tmp, k);
	buf_add(b, "", 0);
	err = ferror(f);
	fclose(f);
	if (err)
		return XK_EREAD;
	return b->oom ? XK_ENOMEM : XK_OK;
}

/* Replaces the file through a temporary copy, so a failed write leaves the old one. */
static int write_file(const char *path, const buf *b)
{
	buf tmp = { 0 };
	FILE *f;
	int ok;

	if (b->oom)
		return XK_ENOMEM;
	buf_str(&tmp, path);
	buf_str(&tmp, ".tmp");
	if (tmp.oom)
		return XK_ENOMEM;
	f = fopen(tmp.p, "wb");
	if (!f) {
		free(tmp.p);
		return XK_EWRITE;
	}
	ok = fwrite(b->p ? b->p : "", 1, b->n, f) == b->n;
	ok = fclose(f) == 0 && ok;
	if (ok)
		ok = rename(tmp.p, path) == 0;
	if (!ok)
		remove(tmp.p);
	free(tmp.p);
	return ok ? XK_OK : XK_EWRITE;
}

/* Reads and scans a file. */
static int load(const char *path, buf *file, kmlinfo *k)
{
	int rc = read_file(path, file);

	memset(k, 0, sizeof *k);
	if (rc != XK_OK)
		return rc;
	scan(file->p, file->n, k);
	return k->oom ? XK_ENOMEM : XK_OK;
}

/* Writes s with ins put at offset at. */
static int insert_at(const char *path, const buf *s, size_t at, const buf *ins)
{
	buf out = { 0 };
	int rc;

	buf_add(&out, s->p, at);
	buf_add(&out, ins->p ? ins->p : "", ins->n);
	buf_add(&out, s->p + at, s->n - at);
	rc = write_file(path, &out);
	free(out.p);
	return rc;
}

/* The "lon,lat,alt" of a Point, or 0. */
static int point_of(const placemark *p, buf *out, double *lon, double *lat)
{
	const char *tok;
	size_t len, pos = 0;

	return p->has_point && next_token(p->point.p ? p->point.p : "", p->point.n, &pos, &tok, &len)
		&& tuple(tok, len, out, lon, lat);
}

/* A Java string argument as trimmed UTF-8; *rc gets -1 or -6 when there is none. */
static char *arg(JNIEnv *env, jstring s, int *rc)
{
	char *c;
	size_t n;
	const char *p;

	if (!s) {
		*rc = XK_EARG;
		return NULL;
	}
	c = from_java(env, s);
	if (!c) {
		*rc = XK_ENOMEM;
		return NULL;
	}
	p = c;
	n = strlen(c);
	trim(&p, &n);
	memmove(c, p, n);
	c[n] = 0;
	return c;
}

JNIEXPORT jint JNICALL Java_com_zendano_bikeceo_tools_XKml_CreateFile(JNIEnv *env, jobject self,
		jstring jpath, jstring jname, jstring jdesc)
{
	int rc = XK_OK;
	char *path = arg(env, jpath, &rc);
	char *name = jname ? arg(env, jname, &rc) : NULL;
	char *desc = jdesc ? arg(env, jdesc, &rc) : NULL;
	buf b = { 0 };

	if (rc == XK_OK && !*path)
		rc = XK_EARG;
	if (rc == XK_OK) {
		buf_str(&b, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			"<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n<name>");
		put_escaped(&b, name ? name : "");
		buf_str(&b, "</name>\n<description>");
		put_escaped(&b, desc ? desc : "");
		buf_str(&b, "</description>\n<Placemark>\n<name>");
		put_escaped(&b, name ? name : "");
		buf_str(&b, "</name>\n<LineString>\n<tessellate>1</tessellate>\n<coordinates>\n");
		buf_str(&b, TAIL);
		pthread_mutex_lock(&xk_lock);
		rc = write_file(path, &b);
		pthread_mutex_unlock(&xk_lock);
	}
	free(b.p);
	free(path);
	free(name);
	free(desc);
	return rc;
}

/* Appends in place to a file that still ends as CreateFile wrote it; 1 if it does not. */
static int append_fast(const char *path, const char *c)
{
	FILE *f = fopen(path, "r+b");
	size_t t = sizeof TAIL - 1;
	char end[sizeof TAIL];
	buf add = { 0 };
	long size;
	int rc = 1;

	if (!f)
		return XK_EREAD;
	if (fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= (long)t
			&& fseek(f, size - (long)t, SEEK_SET) == 0 && fread(end, 1, t, f) == t
			&& !memcmp(end, TAIL, t)) {
		buf_str(&add, c);
		buf_chr(&add, '\n');
		buf_str(&add, TAIL);
		rc = add.oom ? XK_ENOMEM : XK_EWRITE;
		if (!add.oom && fseek(f, size - (long)t, SEEK_SET) == 0
				&& fwrite(add.p, 1, add.n, f) == add.n)
			rc = XK_OK;
	}
	if (fclose(f) != 0 && rc == XK_OK)
		rc = XK_EWRITE;
	free(add.p);
	return rc;
}

/* Appends to the last LineString of any KML, or adds a track Placemark. */
static int append_slow(const char *path, const char *c)
{
	buf file = { 0 }, ins = { 0 };
	kmlinfo k;
	size_t at = NO_POS, i;
	int rc = load(path, &file, &k);

	if (rc == XK_OK) {
		for (i = k.npm; i > 0 && at == NO_POS; i--)
			if (k.pm[i - 1].has_line)
				at = k.pm[i - 1].line_end;
		if (at != NO_POS) {
			if (at > 0 && !is_space(file.p[at - 1]))
				buf_chr(&ins, '\n');
			buf_str(&ins, c);
			buf_chr(&ins, '\n');
		} else {
			at = k.doc_end != NO_POS ? k.doc_end : k.kml_end;
			buf_str(&ins, "<Placemark>\n<LineString>\n<tessellate>1</tessellate>\n<coordinates>\n");
			buf_str(&ins, c);
			buf_str(&ins, "\n</coordinates>\n</LineString>\n</Placemark>\n");
		}
		rc = at == NO_POS ? XK_EKML : insert_at(path, &file, at, &ins);
	}
	free_info(&k);
	free(file.p);
	free(ins.p);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_zendano_bikeceo_tools_XKml_AddTrack(JNIEnv *env, jobject self,
		jstring jpath, jstring jcoords)
{
	int rc = XK_OK;
	char *path = arg(env, jpath, &rc);
	char *coords = rc == XK_OK ? arg(env, jcoords, &rc) : NULL;
	double d;

	if (rc == XK_OK && (!*path || !tuple(coords, strlen(coords), NULL, &d, &d)))
		rc = XK_EARG;
	if (rc == XK_OK) {
		pthread_mutex_lock(&xk_lock);
		rc = append_fast(path, coords);
		if (rc == 1)
			rc = append_slow(path, coords);
		pthread_mutex_unlock(&xk_lock);
	}
	free(path);
	free(coords);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_zendano_bikeceo_tools_XKml_AddInterestPoint(JNIEnv *env,
		jobject self, jstring jpath, jstring jcoords, jstring jdesc, jstring jimage)
{
	int rc = XK_OK;
	char *path = arg(env, jpath, &rc);
	char *coords = rc == XK_OK ? arg(env, jcoords, &rc) : NULL;
	char *desc = jdesc && rc == XK_OK ? arg(env, jdesc, &rc) : NULL;
	char *image = jimage && rc == XK_OK ? arg(env, jimage, &rc) : NULL;
	buf file = { 0 }, ins = { 0 };
	kmlinfo k;
	size_t at = NO_POS, i;

	memset(&k, 0, sizeof k);
	if (rc == XK_OK && (!*path || !tuple(coords, strlen(coords), NULL, NULL, NULL)))
		rc = XK_EARG;
	if (rc == XK_OK) {
		buf_str(&ins, "<Placemark>\n<name>");
		put_escaped(&ins, desc ? desc : "");
		buf_str(&ins, "</name>\n");
		if (image && *image) {
			buf_str(&ins, "<description>");
			put_escaped(&ins, image);
			buf_str(&ins, "</description>\n");
		}
		buf_str(&ins, "<Point>\n<coordinates>");
		buf_str(&ins, coords);
		buf_str(&ins, "</coordinates>\n</Point>\n</Placemark>\n");
		pthread_mutex_lock(&xk_lock);
		rc = load(path, &file, &k);
		if (rc == XK_OK) {
			/* before the track, so that it stays last */
			for (i = 0; i < k.npm && at == NO_POS; i++)
				if (k.pm[i].has_line)
					at = k.pm[i].start;
			if (at == NO_POS)
				at = k.doc_end != NO_POS ? k.doc_end : k.kml_end;
			rc = at == NO_POS ? XK_EKML : insert_at(path, &file, at, &ins);
		}
		pthread_mutex_unlock(&xk_lock);
	}
	free_info(&k);
	free(file.p);
	free(ins.p);
	free(path);
	free(coords);
	free(desc);
	free(image);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_zendano_bikeceo_tools_XKml_DelInterestPoint(JNIEnv *env,
		jobject self, jstring jpath, jstring jcoords)
{
	int rc = XK_OK, found = 0;
	char *path = arg(env, jpath, &rc);
	char *coords = rc == XK_OK ? arg(env, jcoords, &rc) : NULL;
	buf file = { 0 }, out = { 0 };
	kmlinfo k;
	double lon = 0, lat = 0, plon, plat;
	size_t i, from, to, done = 0;
	placemark *p;

	memset(&k, 0, sizeof k);
	if (rc == XK_OK && (!*path || !tuple(coords, strlen(coords), NULL, &lon, &lat)))
		rc = XK_EARG;
	if (rc == XK_OK) {
		pthread_mutex_lock(&xk_lock);
		rc = load(path, &file, &k);
		for (i = 0; rc == XK_OK && i < k.npm; i++) {
			p = &k.pm[i];
			if (!point_of(p, NULL, &plon, &plat) || plon - lon > 1e-7 || lon - plon > 1e-7
					|| plat - lat > 1e-7 || lat - plat > 1e-7)
				continue;
			/* the Placemark with its indent and line end */
			for (from = p->start; from > done && (file.p[from - 1] == ' ' || file.p[from - 1] == '\t'); from--)
				;
			to = p->end;
			if (to < file.n && file.p[to] == '\r')
				to++;
			if (to < file.n && file.p[to] == '\n')
				to++;
			buf_add(&out, file.p + done, from - done);
			done = to;
			found = 1;
		}
		if (rc == XK_OK && !found)
			rc = XK_ENOPOINT;
		if (rc == XK_OK) {
			buf_add(&out, file.p + done, file.n - done);
			rc = write_file(path, &out);
		}
		pthread_mutex_unlock(&xk_lock);
	}
	free_info(&k);
	free(file.p);
	free(out.p);
	free(path);
	free(coords);
	return rc;
}

JNIEXPORT jstring JNICALL Java_com_zendano_bikeceo_tools_XKml_GetTrack(JNIEnv *env, jobject self,
		jstring jpath)
{
	int rc = XK_OK;
	char *path = arg(env, jpath, &rc);
	buf file = { 0 }, out = { 0 };
	kmlinfo k;
	const char *tok;
	size_t len, pos = 0, n;
	jstring r = NULL;

	memset(&k, 0, sizeof k);
	if (rc != XK_OK)
		return NULL;
	pthread_mutex_lock(&xk_lock);
	rc = load(path, &file, &k);
	pthread_mutex_unlock(&xk_lock);
	while (rc == XK_OK && next_token(k.track.p, k.track.n, &pos, &tok, &len)) {
		n = out.n;
		if (n > 0)
			buf_chr(&out, ' ');
		if (!tuple(tok, len, &out, NULL, NULL))
			out.n = n;	/* not a coordinate: left out */
	}
	if (rc == XK_OK && !out.oom)
		r = to_java(env, out.p ? out.p : "", out.n);
	free_info(&k);
	free(file.p);
	free(out.p);
	free(path);
	return r;
}

/* A field of GetInterestPoints, without the characters callers split on. */
static void put_field(buf *b, const buf *f, int url)
{
	const char *s = f->p ? f->p : "";
	size_t n = f->n, i;

	trim(&s, &n);
	if (url && n == 0)
		buf_str(b, "null");
	for (i = 0; i < n; i++) {
		if (s[i] == ':')
			buf_str(b, url ? "%3A" : "\xef\xbc\x9a");
		else if (s[i] == ']')
			buf_str(b, url ? "%5D" : "\xef\xbc\xbd");
		else
			buf_chr(b, s[i]);
	}
}

JNIEXPORT jstring JNICALL Java_com_zendano_bikeceo_tools_XKml_GetInterestPoints(JNIEnv *env,
		jobject self, jstring jpath)
{
	int rc = XK_OK;
	char *path = arg(env, jpath, &rc);
	buf file = { 0 }, out = { 0 };
	kmlinfo k;
	size_t i, n;
	jstring r = NULL;

	memset(&k, 0, sizeof k);
	if (rc != XK_OK)
		return NULL;
	pthread_mutex_lock(&xk_lock);
	rc = load(path, &file, &k);
	pthread_mutex_unlock(&xk_lock);
	for (i = 0; rc == XK_OK && i < k.npm; i++) {
		n = out.n;
		buf_chr(&out, '[');
		if (!point_of(&k.pm[i], &out, NULL, NULL)) {
			out.n = n;
			continue;
		}
		buf_chr(&out, ':');
		put_field(&out, &k.pm[i].name, 0);
		buf_chr(&out, ':');
		put_field(&out, &k.pm[i].desc, 1);
		buf_chr(&out, ']');
	}
	if (rc == XK_OK && !out.oom)
		r = to_java(env, out.p ? out.p : "", out.n);
	free_info(&k);
	free(file.p);
	free(out.p);
	free(path);
	return r;
}
