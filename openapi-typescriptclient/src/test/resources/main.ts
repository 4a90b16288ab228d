// Calls the test's server through the generated client and prints what came back.
import { BooksApi, Book, Configuration, PetsApi, Pet, ResponseError } from './client/index';

declare const process: { argv: string[]; exit(code: number): never };

async function main(): Promise<void> {
    const configuration = new Configuration({ basePath: process.argv[2], headers: { 'X-Client': 'ts' } });
    const api = new PetsApi(configuration);
    const out: string[] = [];
    const created: Pet = await api.createPet({ name: 'Rex', status: 'sold', tags: ['dog'] });
    out.push('created ' + JSON.stringify(created));
    const pets = await api.listPets(2, 'tag1');
    out.push('listed ' + pets.map(p => p.name).join(','));
    out.push('got ' + (await api.getPet(7)).name);
    try {
        await api.getPet(99);
        out.push('no error');
    } catch (e) {
        if (e instanceof ResponseError) {
            out.push('error ' + e.response.status + ' ' + JSON.stringify(await e.response.json()));
        }
    }
    await api.deletePet(7);
    out.push('deleted');
    out.push('uploaded ' + await api.uploadPhoto(7, new Blob([new Uint8Array(10)])));
    const books = new BooksApi(configuration);
    out.push('reviewed ' + await books.addReview('111', 5, 'fine'));
    out.push('cover ' + await books.uploadCover('111', 'front', new Blob([new Uint8Array(3)])));
    const found: Book[] = await books.searchBooks(new Date('1900-01-01'));
    // declared as what JSON delivers; an array of enum values
    const published: string | undefined = found[0].published;
    const formats: Book['formats'] = ['hardcover', 'ebook'];
    out.push('found ' + published + ' ' + typeof found[0].published);
    console.log(out.join('\n'));
}

main().catch(e => {
    console.error(e);
    process.exit(1);
});
